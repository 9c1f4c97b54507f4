/*
 * Checks Job.getDestinationTask, which goes through the tasks in order and returns the first whose
 * type is neither convert nor rename. It returns null when no task qualifies or the array is null.
 */
package dalveza.portfolio.server.dto;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class JobTest {

	private static Task task(TaskType type) {
		Task t = new Task();
		t.setType(type);
		return t;
	}

	@Test
	public void destinationIsTheFirstTaskThatIsNeitherConvertNorRename() {
		Job job = new Job();
		Task convert = task(TaskType.convert);
		Task rename = task(TaskType.rename);
		Task save = task(TaskType.saveOnDisk);
		job.setTasks(new Task[] { convert, rename, save });
		assertSame(save, job.getDestinationTask());

		Task keywords = task(TaskType.addSuggestedKeywords);
		job.setTasks(new Task[] { keywords, task(TaskType.updateAssetProperties) });
		// addSuggestedKeywords counts as a destination, and it wins because it comes first.
		assertSame(keywords, job.getDestinationTask());

		job.setTasks(new Task[] { convert, rename });
		assertNull(job.getDestinationTask());
		// A null task array gives null rather than an exception.
		job.setTasks(null);
		assertNull(job.getDestinationTask());
	}
}
