package dalveza.portfolio.server.dto;

import java.util.concurrent.Semaphore;

import javax.xml.bind.annotation.XmlTransient;

/**
 * An asynchronous job as a client asks for it: a list of tasks applied in turn to each asset,
 * ending in a destination task, plus the client's locale and time zone.
 */
public class Job {

	/**
	 * Released once when the job has completed or was cancelled; a caller that waits for the
	 * job acquires its single permit before starting it.
	 */
	@XmlTransient
	public final Semaphore completionSemaphore = new Semaphore(1);

	private String jobId;
	private String description;
	private Task[] tasks = new Task[0];
	private Locale clientLocale;
	private int clientTimeZoneOffset;
	private SourceImage sourceImage;

	public Job() {
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Task[] getTasks() {
		return tasks;
	}

	public void setTasks(Task[] tasks) {
		this.tasks = (null == tasks) ? new Task[0] : tasks;
	}

	public Locale getClientLocale() {
		return clientLocale;
	}

	public void setClientLocale(Locale clientLocale) {
		this.clientLocale = clientLocale;
	}

	public int getClientTimeZoneOffset() {
		return clientTimeZoneOffset;
	}

	public void setClientTimeZoneOffset(int clientTimeZoneOffset) {
		this.clientTimeZoneOffset = clientTimeZoneOffset;
	}

	public SourceImage getSourceImage() {
		return sourceImage;
	}

	public void setSourceImage(SourceImage sourceImage) {
		this.sourceImage = sourceImage;
	}

	/**
	 * The destination task decides what the job does with each asset (download, save, move,
	 * update, ...); convert and rename tasks only transform the file on its way there.
	 *
	 * @return the first task that is neither a convert nor a rename task, or null when there is none
	 */
	@XmlTransient
	public Task getDestinationTask() {
		for (Task t : tasks) {
			if (null != t && null != t.getType() && TaskType.convert != t.getType() && TaskType.rename != t.getType()) {
				return t;
			}
		}
		return null;
	}
}
