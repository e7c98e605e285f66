// Stand-in for the OpenSpirit host: makes scan jobs, runs each submitted one on a thread of its
// own and keeps its status by job name.
package com.tibco.openspirit.scan.api;

import com.tibco.openspirit.jobs.api.DataSource;
import com.tibco.openspirit.jobs.api.Job;
import com.tibco.openspirit.jobs.api.JobStatus;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ScanJobManager
{
	private static final ScanJobManager s_instance = new ScanJobManager();

	private final Map<String, JobStatus> m_statuses = new ConcurrentHashMap<String, JobStatus>();

	public static ScanJobManager getInstance()
	{
		return s_instance;
	}

	public ScanJob createScanJob(String name, String description, Job.LogLevel logLevel, List<DataSource> dataSources)
	{
		return new ScanJob(name, logLevel, dataSources);
	}

	public void submitJob(final ScanJob job)
	{
		m_statuses.put(job.getName(), new JobStatus(JobStatus.Status.RUNNING, "Job '" + job.getName() + "' is running"));
		new Thread(() -> {
			JobStatus status;
			try {
				status = new JobStatus(JobStatus.Status.SUCCEEDED, job.run());
			} catch (Exception e) {
				status = new JobStatus(JobStatus.Status.FAILED, e.getMessage() == null ? e.toString() : e.getMessage());
			}
			m_statuses.put(job.getName(), status);
		}).start();
	}

	public JobStatus getJobStatus(String jobName)
	{
		JobStatus status = m_statuses.get(jobName);
		return status == null ? new JobStatus(JobStatus.Status.UNKNOWN, "No job named '" + jobName + "'") : status;
	}
}
