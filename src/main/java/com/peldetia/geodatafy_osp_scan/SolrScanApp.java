/*
 * Connects to OpenSpirit, asks at the console for the data sources or projects to scan, builds a
 * scan job for a model view, attaches a custom output configured with Solr host, port and
 * collection, then submits the job and polls until it finishes. main must set the static Solr
 * fields from the arguments before setOutput reads them, and it calls getScanSources,
 * createScanJob, setOutput, the two rules and runScanJob in that order. The selection methods
 * share one console reader and the m_prompted flag, which tells getScanSources whether a pass
 * asked the user anything. The connection is closed in the finally block whether or not the scan
 * succeeds.
 */
package com.peldetia.geodatafy_osp_scan;

import com.openspirit.OpenSpirit;
import com.openspirit.OpenSpiritFactory;
import com.openspirit.data.DataService;
import com.openspirit.data.DataSourceDefinition;
import com.openspirit.data.DataSourceTypeDefinition;
import com.openspirit.data.ProjectDefinition;
import com.tibco.openspirit.jobs.api.DataSource;
import com.tibco.openspirit.jobs.api.DataSourceFactory;
import com.tibco.openspirit.jobs.api.Job;
import com.tibco.openspirit.jobs.api.JobStatus;
import com.tibco.openspirit.scan.api.ScanJob;
import com.tibco.openspirit.scan.api.ScanJobManager;
import com.tibco.openspirit.scan.api.outputs.CustomOutputSettings;
import com.tibco.openspirit.scan.api.outputs.OutputSettingsFactory;
import com.tibco.openspirit.scan.api.rules.AllDataBoundingBoxRule;
import com.tibco.openspirit.scan.api.rules.ModifiedItemsRule;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class SolrScanApp
{

    private static final String DIR = ".";
    /**
     * Both directories are relative to the process working directory, so the jars are found only
     * when the app is started from the folder that holds them.
     */
    private static final String LIB_DIR = ".\\lib";

    // Jar files (and dependencies) of the SolrScan Plugin
    private static final File SOLRSCAN_JAR      = new File(DIR, "SolrScanOutputPlugin.jar");
    private static final File COMMONS_IO_JAR    = new File(LIB_DIR, "commons-io-2.5.jar");
    private static final File COMMONS_LOGGING_JAR = new File(LIB_DIR, "commons-logging-1.2.jar");
    private static final File GSON_JAR          = new File(LIB_DIR,"gson-2.8.1.jar");
    private static final File HTTPCLIENT_JAR    = new File(LIB_DIR,"httpclient-4.5.3.jar");
    private static final File HTTPCORE_JAR      = new File(LIB_DIR,"httpcore-4.4.6.jar");
    private static final File HTTPMIME_JAR      = new File(LIB_DIR,"httpmime-4.5.3.jar");
    private static final File NOGGIT_JAR        = new File(LIB_DIR,"noggit-0.8.jar");
    private static final File SLF4J_JAR         = new File(LIB_DIR,"slf4j-api-1.7.25.jar");
    private static final File SOLRJ_JAR         = new File(LIB_DIR,"solr-solrj-6.6.0.jar");

    // Solr param settings
    private static String m_solrHost;
    private static String m_solrPort;
    private static String m_solrCollection;

    /**
     * Used only to list data source types; the job manager below creates, submits and reports on
     * jobs.
     */
    private final DataService m_dataService;
    private final ScanJobManager m_jobManager;
    // One reader for all answers, so lines it has read ahead are kept for the later prompts.
    private final BufferedReader m_in = new BufferedReader(new InputStreamReader(System.in));
    // Set when a selection shows its list and asks for a number.
    private boolean m_prompted;

    public static void main(String[] args)
    {
	OpenSpirit osp = null;
	// Exactly seven arguments are needed; with any other count the usage text is printed and
	// nothing connects.
	if (args.length != 7) {
	    System.out.println("Usage: java -jar SolrScanOutputPlugin.jar name, description, modelViewName, modelViewVersion, solrHost, solrPort, solrCollection ");
	    return;
	}
	String name = args[0];
	String description = args[1];
	String modelViewName = args[2];
	// This parse sits outside the try, so a non-numeric version ends main with a
	// NumberFormatException before any connection is made.
	int modelViewVersion = Integer.parseInt(args[3]);
	m_solrHost = args[4];
	m_solrPort = args[5];
	m_solrCollection = args[6];
	
	try {
	    osp = connectToOpenSpirit("com.peldetia.geodatafy");
	    SolrScanApp app = new SolrScanApp(osp);
		List<DataSource> scanSources = app.getScanSources();
		// The list is empty when the very first prompt is answered with none or nothing can be
		// offered.
		if (scanSources.isEmpty()) {
			System.out.println("No projects or data sources were selected, exiting without creating a scan job.");
		} else {
			ScanJob job = app.createScanJob(name, description, modelViewName, modelViewVersion, scanSources);
			app.setOutput(job);
			// Each rule is obtained from addRule and then configured through its cast type.
			ModifiedItemsRule rule = (ModifiedItemsRule) job.addRule(ModifiedItemsRule.class);
			rule.setScanAllItems(true);
		
			AllDataBoundingBoxRule bbRule = (AllDataBoundingBoxRule)job.addRule(AllDataBoundingBoxRule.class);
			bbRule.set(true);
			
			// Blocks until the job status is neither UNKNOWN nor RUNNING.
			JobStatus status = app.runScanJob(job);
			System.out.println("Job '" + job.getName() + "' has completed with status '" + status.getStatus() + "'");
			System.out.println("The final status message was: '" + status.getMessage() + "'");
		}		
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    // osp is still null if connectToOpenSpirit threw, so there is nothing to disconnect.
	    if (osp != null) {
		osp.disconnect();
	    }
	}
    }

    private SolrScanApp(OpenSpirit osp)
    {
	m_dataService = osp.getDataService();
	m_jobManager = ScanJobManager.getInstance();
	
    }

    public ScanJob createScanJob(
	    String name, 
	    String description,
	    String modelViewName, 
	    int modelViewVersion, 
	    List<DataSource> scanSources) throws Exception
    {
	// The log level is fixed at DEBUG for every job this app creates.
	ScanJob job = m_jobManager.createScanJob(name, description, Job.LogLevel.DEBUG, scanSources);
	job.setModelView(modelViewName, modelViewVersion);
	return job;
    }


    /**
     * Adds a Custom Output to the job which will add evaluated items to an Solr 
     * index. It provides the Solr parameters host, port and collectionName to configure
     * the Solr index and connect to it.
     */
    public void setOutput(ScanJob job)
    {
	//
	// Set the custom output properties
	//
	Properties config = new Properties();
	config.setProperty("SOLR_HOST", m_solrHost);
	config.setProperty("SOLR_PORT", m_solrPort);
	config.setProperty("SOLR_CORE_NAME", m_solrCollection);
	config.setProperty("SCAN_BATCH_SIZE", "500");
	config.setProperty("ORGANIZE_BY_PROJECT", "true");
	config.setProperty("IMAGE_DIRECTORY", "");
	config.setProperty("IMAGE_FORMAT", "png");
	//
	// Set the custom output jar files required
	//
	File[] jarFiles = 
	{
	    SOLRSCAN_JAR, COMMONS_IO_JAR, COMMONS_LOGGING_JAR, GSON_JAR, 
	    HTTPCLIENT_JAR, HTTPCORE_JAR, HTTPMIME_JAR, 
	    NOGGIT_JAR, SLF4J_JAR, SOLRJ_JAR
	};
	// The plugin jar and its libraries are handed over with the output class; the paths come from
	// the constants above.
	CustomOutputSettings settings = OutputSettingsFactory.createCustomOutputSettings(jarFiles, SolrScanOutputPlugin.class);
	settings.setConfiguration(config);
	job.addCustomOutput(settings);
    }

    public JobStatus runScanJob(ScanJob job) throws Exception {
	m_jobManager.submitJob(job);
	return waitForJobCompletion(job.getName());
    }

    /**
     * Polls the job status until the job is neither unknown nor running.
     */
    public JobStatus waitForJobCompletion(String jobName) throws Exception
    {
	// The loop fetches, prints, then sleeps 10 s before checking again, with no timeout; a job
	// that finishes 25 s after submission is seen at the 30 s fetch, and the method returns near
	// 40 s.
	JobStatus status = m_jobManager.getJobStatus(jobName);
	int sleepTime = 10000;
	while (status.getStatus().equals(JobStatus.Status.UNKNOWN) || status.getStatus().equals(JobStatus.Status.RUNNING)) {
	    status = m_jobManager.getJobStatus(jobName);
	    System.out.println(status);
	    Thread.sleep(sleepTime);
	}
	return status;
    }
    
    /**
     * Asks the user for data sources or projects to scan until none is chosen.
     */
    private List<DataSource> getScanSources() throws Exception
    {
	ArrayList<DataSource> dataSourcesToScan = new ArrayList<DataSource>();
	// Keeps adding one source per pass until any prompt returns none, so duplicates are possible
	// if the same choice is made twice. A pass that asked nothing would add the same source
	// forever, so the loop ends after it.
	while (true) {
	    // For example, with one type, one data source and no projects, the first pass adds it
	    // without prompting and the second pass stops here.
	    if (!dataSourcesToScan.isEmpty() && !m_prompted) {
		break;
	    }
	    // Cleared before each pass so that only prompts made in this pass count.
	    m_prompted = false;
	    DataSourceTypeDefinition dst = getDST();
	    if (dst == null) {
		// Choosing none at any level ends the whole selection rather than returning to the
		// previous menu.
		break;
	    }
	    DataSourceDefinition ds = getDS(dst);
	    if (ds == null) {
		break;
	    }
	    // Types without projects add the data source itself; others need a project picked from it.
	    if (!dst.supportsProjects()) {
		dataSourcesToScan.add(DataSourceFactory.createDataSource(ds));
		continue;
	    }
	    ProjectDefinition proj = getProject(ds);
	    if (proj == null) {
		break;
	    }
	    dataSourcesToScan.add(DataSourceFactory.createDataSource(proj));
	}

	return dataSourcesToScan;
    }

    private DataSourceTypeDefinition getDST() throws Exception
    {
	// Only types that have at least one data source name are offered.
	ArrayList<DataSourceTypeDefinition> hasDataSource = new ArrayList<DataSourceTypeDefinition>();
	for (DataSourceTypeDefinition dst : m_dataService.getDataSourceTypes()) {
	    if (dst.getDataSourceNames().length > 0) {
		hasDataSource.add(dst);
	    }
	}
	int choice = selectObject(hasDataSource.toArray(), "data source type");
	if (choice < 0) {
	    return null;
	}
	return hasDataSource.get(choice);
    }

    private DataSourceDefinition getDS(DataSourceTypeDefinition dst) throws Exception
    {
	DataSourceDefinition[] ds = dst.getDataSources();
	int choice = selectObject(ds, "data source");
	if (choice < 0) {
	    return null;
	}
	return ds[choice];
    }

    private ProjectDefinition getProject(DataSourceDefinition ds) throws Exception
    {
	ProjectDefinition[] proj = ds.getProjects();
	int choice = selectObject(proj, "project");
	if (choice < 0) {
	    return null;
	}
	return proj[choice];
    }

    private int selectObject(Object[] obj, String prompt) throws Exception
    {
	// -1 is the shared signal for none, which every caller turns into null.
	if ((obj == null) || (obj.length == 0)) {
	    return -1;
	}
	// A single item is chosen without asking and without setting m_prompted.
	if (obj.length == 1) {
	    return 0;
	}

	int item = 0;
	m_prompted = true;
	System.out.println();
	for (Object row : obj) {
	    item++;
	    // Items are shown from 1 with 0 for none; with three items, entering 2 returns index 1.
	    System.out.println("     " + item + ") - " + row.toString());
	}
	System.out.println("     0) - none");
	System.out.println();
	System.out.print("Enter number for " + prompt + ":");
	item = getInt();
	System.out.println();
	// Zero, negative numbers and unreadable input, which getInt reports as -1, all mean none.
	if (item <= 0) {
	    return -1;
	}
	if (item > obj.length) {
	    System.err.println(item + " is not a valid item number.");
	    // An out-of-range number prints the list again and asks once more through recursion.
	    return selectObject(obj, prompt);
	} else {
	    return item - 1;
	}
    }

    private int getInt()
    {
	// The app's one reader over System.in is never closed, since closing it would close System.in
	// for later prompts.
	int val = -1;
	try {
	    String text = m_in.readLine();
	    // At end of input readLine gives null, parseInt throws, and the -1 result ends the
	    // selection.
	    val = Integer.parseInt(text);
	} catch (Exception e) {
	    System.out.println("Caught exception reading from keyboard: " + e.toString());
	}

	return val;
    }

    static OpenSpirit connectToOpenSpirit(String applicationName) throws Exception
    {
	// The application name given here is the one passed to connect, and the caller must disconnect
	// the returned instance.
	OpenSpirit osp = OpenSpiritFactory.createOpenSpirit();
	osp.connect(applicationName);
	return osp;
    }
}
