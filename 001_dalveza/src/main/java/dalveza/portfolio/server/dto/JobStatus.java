package dalveza.portfolio.server.dto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlTransient;

/**
 * The state of a running or finished asynchronous job: its status, times, and details
 * (attributes named by JobDetailType: progress, errors, download location). A job processor
 * keeps one and updates it in place; callers get copies.
 */
public class JobStatus {

	private String jobId;
	private String catalogId;
	private String description;
	private JobStatusType status;
	private String timeSubmitted;
	private String timeCompleted;
	private List<Attribute> jobDetails = new ArrayList<Attribute>();
	private final List<Asset> assetData = Collections.synchronizedList(new ArrayList<Asset>());

	public JobStatus() {
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public String getCatalogId() {
		return catalogId;
	}

	public void setCatalogId(String catalogId) {
		this.catalogId = catalogId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public JobStatusType getStatus() {
		return status;
	}

	public void setStatus(JobStatusType status) {
		this.status = status;
	}

	/** @return the ISO 8601 time the job was submitted */
	public String getTimeSubmitted() {
		return timeSubmitted;
	}

	public void setTimeSubmitted(String timeSubmitted) {
		this.timeSubmitted = timeSubmitted;
	}

	/** @return the ISO 8601 time the job completed or was cancelled, or null while it runs */
	public String getTimeCompleted() {
		return timeCompleted;
	}

	public void setTimeCompleted(String timeCompleted) {
		this.timeCompleted = timeCompleted;
	}

	/**
	 * @return the details; the attributes are this status's own, so changing one changes the status
	 */
	public synchronized Attribute[] getJobDetails() {
		return jobDetails.toArray(new Attribute[0]);
	}

	public synchronized void setJobDetails(Attribute[] details) {
		jobDetails = new ArrayList<Attribute>();
		if (null != details) {
			for (Attribute a : details) {
				jobDetails.add(a);
			}
		}
	}

	/**
	 * Sets a detail: changes the value of the detail of that type, or adds it.
	 */
	public synchronized void addJobDetail(JobDetailType type, String value) {
		Attribute existing = findDetail(type);
		if (null != existing) {
			existing.setValue(value);
		} else {
			jobDetails.add(new Attribute(type.name(), value));
		}
	}

	/**
	 * @return the value of the detail of the given type, or null when it has not been set
	 */
	public synchronized String detail(JobDetailType type) {
		Attribute a = findDetail(type);
		return (null == a) ? null : a.getValue();
	}

	/**
	 * @return the assets the job has read, when the job collects them (a live list, for the job
	 * processor to add to)
	 */
	@XmlTransient
	public List<Asset> getAssetData() {
		return assetData;
	}

	/**
	 * @param withAssetData whether the copy carries the collected assets
	 * @return a copy that later changes to this status (or to the copy) do not reach: the
	 * details are copied attribute by attribute, the asset list into a new list
	 */
	public synchronized JobStatus copy(boolean withAssetData) {
		JobStatus result = new JobStatus();
		result.jobId = jobId;
		result.catalogId = catalogId;
		result.description = description;
		result.status = status;
		result.timeSubmitted = timeSubmitted;
		result.timeCompleted = timeCompleted;
		for (Attribute a : jobDetails) {
			result.jobDetails.add(new Attribute(a.getName(), a.getValue()));
		}
		if (withAssetData) {
			result.assetData.addAll(assetData);
		}
		return result;
	}

	private Attribute findDetail(JobDetailType type) {
		String name = type.name();
		for (Attribute a : jobDetails) {
			if (name.equals(a.getName())) {
				return a;
			}
		}
		return null;
	}
}
