/*
 * Tests JobStatus details and its copy method. addJobDetail replaces the value of a detail type
 * already present rather than adding a second entry. copy(boolean) gives a snapshot whose details
 * and status do not follow later changes to the source, and it copies asset data only when asked.
 */
package dalveza.portfolio.server.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JobStatusTest {

	@Test
	public void addingADetailAgainChangesItsValue() {
		JobStatus s = new JobStatus();
		// A detail that was never added reads as null.
		assertNull(s.detail(JobDetailType.totalFiles));
		s.addJobDetail(JobDetailType.currentIndex, "0");
		s.addJobDetail(JobDetailType.totalFiles, "7");
		// The second currentIndex overwrites "0", so two entries remain, not three.
		s.addJobDetail(JobDetailType.currentIndex, "3");
		assertEquals("3", s.detail(JobDetailType.currentIndex));
		assertEquals("7", s.detail(JobDetailType.totalFiles));
		assertEquals(2, s.getJobDetails().length);
	}

	@Test
	public void copyIsASnapshot() {
		JobStatus s = new JobStatus();
		s.setJobId("j1");
		s.setStatus(JobStatusType.inProgress);
		s.setTimeSubmitted("2020-01-01T00:00:00Z");
		s.addJobDetail(JobDetailType.currentIndex, "1");
		s.getAssetData().add(new Asset());

		JobStatus withAssets = s.copy(true);
		JobStatus withoutAssets = s.copy(false);

		// Changing the source's detail object through getJobDetails leaves the copy at "1", so the
		// copy holds its own detail objects.
		s.getJobDetails()[0].setValue("2");
		s.setStatus(JobStatusType.complete);
		s.getAssetData().add(new Asset());

		assertEquals("j1", withAssets.getJobId());
		assertEquals(JobStatusType.inProgress, withAssets.getStatus());
		assertEquals("2020-01-01T00:00:00Z", withAssets.getTimeSubmitted());
		assertEquals("1", withAssets.detail(JobDetailType.currentIndex));
		assertEquals(1, withAssets.getAssetData().size());
		// copy(false) yields an empty asset list, not null.
		assertTrue(withoutAssets.getAssetData().isEmpty());
		assertEquals("2", s.detail(JobDetailType.currentIndex));
	}
}
