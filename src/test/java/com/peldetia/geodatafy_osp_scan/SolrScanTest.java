/*
 * Checks the scan end to end against a live Solr core named scan, both through SolrScanApp.main
 * with piped console answers and through scan jobs built directly in runJob. runApp empties the
 * core, runs the app once, and shares what it printed and every document it indexed through static
 * fields that several tests only read. The tests that start further runs write into the same core
 * and set the openspirit.data system property, clearing it in finally so that later runs read the
 * default data file. runMain swaps the standard streams and restores them, and typed builds the
 * answers it pipes in.
 */
package com.peldetia.geodatafy_osp_scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.openspirit.OpenSpirit;
import com.openspirit.data.DataSourceDefinition;
import com.openspirit.data.DataSourceTypeDefinition;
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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.request.schema.SchemaRequest;
import org.apache.solr.common.SolrDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs against the Solr that stubs/solr/start runs. The app's run of @BeforeAll chooses a wrong
 * number, then Alpha, then Maps, then 0; most tests assert on what it wrote and printed.
 */
public class SolrScanTest {

	/**
	 * The same port goes to the app's arguments, the job configuration and this test's own client.
	 */
	private static final String PORT = System.getenv("SOLR_PORT") == null ? "8983" : System.getenv("SOLR_PORT");

	private static HttpSolrClient s_solr;
	private static String[] s_appOutput;
	private static final Map<String, SolrDocument> s_appDocs = new HashMap<String, SolrDocument>();

	@BeforeAll
	static void runApp() throws Exception
	{
		s_solr = new HttpSolrClient.Builder("http://localhost:" + PORT + "/solr/scan").build();
		// Emptying and committing first means s_appDocs holds only the documents of this run.
		s_solr.deleteByQuery("*:*");
		s_solr.commit();
		// Of the answers, 5, 1, 2 and 0 go to the data source type prompt and the second 1 to the
		// project prompt, which the prompt counts checked below bear out.
		s_appOutput = runMain(typed("5", "1", "1", "2", "0"), "appRun", "app run", "Wells", "1", "localhost", PORT, "scan");
		// Solr returns 10 rows unless told otherwise, so 1000 leaves room for every document of
		// the run.
		for (SolrDocument doc : s_solr.query(new SolrQuery("*:*").setRows(1000)).getResults()) {
			s_appDocs.put((String) doc.getFieldValue("id"), doc);
		}
	}

	@AfterAll
	static void closeSolr() throws Exception
	{
		s_solr.close();
	}

	@Test
	void appRunIndexesTheChosenSources()
	{
		// The output is passed as the failure message so a failed run shows what the app printed.
		assertTrue(s_appOutput[0].contains("Job 'appRun' has completed with status 'SUCCEEDED'"), s_appOutput[0]);
		// The document id is the DataKey text, here data source North, project Alpha, entity Well
		// and id W1.
		SolrDocument well = s_appDocs.get("North/Alpha/Well/W1");
		assertEquals("Well", well.getFieldValue("datatype"));
		assertEquals("Alpha-1", well.getFieldValue("Name"));
		assertEquals("POINT (5.1 60.2)", well.getFieldValue("Geometry"));
		assertEquals(2500.0, well.getFieldValue("TotalDepth"));
		// A quantity puts its number under the attribute's field and its unit under the same name
		// plus Unit.
		assertEquals("m", well.getFieldValue("TotalDepthUnit"));
		assertEquals(Boolean.TRUE, well.getFieldValue("Active"));
		assertTrue(well.getFieldValue("SpudDate") instanceof Date);
		// Each datatype must have its Datatype_ document whose datatype field is itself
		// "datatype".
		for (String name : new String[] { "Well", "Wellbore", "MapImage", "Project", "DataExtent" }) {
			assertEquals("datatype", s_appDocs.get("Datatype_" + name).getFieldValue("datatype"), name);
		}
		assertEquals("Alpha", s_appDocs.get("Project_WellStore_North_Alpha").getFieldValue("Name"));
		assertEquals("2.1", s_appDocs.get("Project_WellStore_North_Alpha").getFieldValue("DataSourceTypeVersion"));
		// MapStore has no projects, so the project name falls back to the data source name and
		// Maps appears twice in the id.
		assertEquals("Maps", s_appDocs.get("Project_MapStore_Maps_Maps").getFieldValue("Name"));
		assertEquals("ENVELOPE(5.05, 5.45, 60.55, 60.18)", s_appDocs.get("DataExtent_AllData_WellStore_North_Alpha").getFieldValue("Geometry"));
	}

	@Test
	void wrongNumberOfArgumentsPrintsUsageAndConnectsToNothing() throws Exception
	{
		// Pointing the data file at a path that is not there means any attempt to connect would
		// fail, so the empty standard error shows the usage path did not try.
		System.setProperty("openspirit.data", "missing.json");
		try {
			String[] output = runMain(typed(), "one", "two", "three");
			assertTrue(output[0].startsWith("Usage: java -jar SolrScanOutputPlugin.jar name,"), output[0]);
			assertEquals("", output[1]);
		} finally {
			System.clearProperty("openspirit.data");
		}
	}

	@Test
	void selectionAsksAgainTakesAListOfOneAndEndsAtZero()
	{
		assertTrue(s_appOutput[1].contains("5 is not a valid item number."), s_appOutput[1]);
		// The -1 limit keeps a trailing empty piece, so the number of pieces minus one counts each
		// prompt, even one at the very end.
		assertEquals(4, s_appOutput[0].split("Enter number for data source type:", -1).length - 1);
		assertEquals(1, s_appOutput[0].split("Enter number for project:", -1).length - 1);
		assertFalse(s_appOutput[0].contains("Enter number for data source:"));
		assertTrue(s_appOutput[0].contains("Scanned 8 items in 2 data sources"), s_appOutput[0]);
		// Beta was never chosen, so its wells are not indexed.
		assertNull(s_appDocs.get("North/Beta/Well/W3"));
	}

	@Test
	void wellboresHoldTheNamesOfTheRelatedWellbores()
	{
		assertEquals("Alpha-1 A,Alpha-1 B", s_appDocs.get("North/Alpha/Well/W1").getFieldValue("Wellbores"));
		// The first related wellbore of W2 has no name, and the test expects it to appear as the
		// text null, in order, ahead of Alpha-2 A.
		assertEquals("null,Alpha-2 A", s_appDocs.get("North/Alpha/Well/W2").getFieldValue("Wellbores"));
	}

	@Test
	void onlyChoicesAtEveryLevelAreTakenOnceWithoutAsking()
	{
		System.setProperty("openspirit.data", "src/test/resources/probes.json");
		try {
			// No answers are piped, so if the app still prompts it waits for input; the preemptive
			// timeout fails the test after 60 seconds instead of hanging.
			String[] output = assertTimeoutPreemptively(Duration.ofSeconds(60),
					() -> runMain(typed(), "onlyChoices", "only choices", "Probes", "3", "localhost", PORT, "scan"));
			assertTrue(output[0].contains("Job 'onlyChoices' has completed with status"), output[0]);
			assertFalse(output[0].contains("Enter number for"), output[0]);
		} finally {
			System.clearProperty("openspirit.data");
		}
	}

	@Test
	void gammaSeriesIsIndexedWithAllItsValues()
	{
		SolrDocument wellbore = s_appDocs.get("North/Alpha/Wellbore/B1");
		// The series keeps its order and its float values.
		assertEquals(Arrays.asList(45.5f, 60.25f, 80.0f), new ArrayList<Object>(wellbore.getFieldValues("Gamma")));
		assertEquals("API", wellbore.getFieldValue("GammaUnit"));
	}

	@Test
	void imagesAreWrittenUnderTheProjectFolderOnlyWithADirectory(@TempDir File directory) throws Exception
	{
		// In the app run the image was not written, so the warning was logged and the document has
		// no path field.
		assertTrue(s_appOutput[0].contains("WARN The image path is null."), s_appOutput[0]);
		assertNull(s_appDocs.get("Maps/MapImage/M2").getFieldValue(ImageWriter.ABSOLUTE_IMAGE_PATH));

		// This run has an image directory, and runJob turns on organizing by project, so the file
		// lands in a Maps folder.
		assertEquals(JobStatus.Status.SUCCEEDED, runJob("imagesToDirectory", 1, directory.getPath(), "Maps").getStatus());
		File image = new File(directory, "Maps" + File.separator + "Base_ Cretaceous.png");
		assertTrue(image.isFile());
		assertEquals("<PAMDataset><SRS>EPSG:4326</SRS></PAMDataset>",
				new String(Files.readAllBytes(new File(image.getPath() + ".aux.xml").toPath()), StandardCharsets.UTF_8).trim());
		SolrDocument doc = s_solr.getById("Maps/MapImage/M2");
		assertEquals(image.getAbsolutePath(), doc.getFieldValue(ImageWriter.ABSOLUTE_IMAGE_PATH));
		// The relative path starts at the temporary directory's own name, not below it.
		assertEquals(directory.getName() + File.separator + "Maps" + File.separator + "Base_ Cretaceous.png",
				doc.getFieldValue(ImageWriter.RELATIVE_IMAGE_PATH));
	}

	@Test
	void incompatibleExistingFieldFailsTheJobAndPlongTakesAnInteger() throws Exception
	{
		Map<String, String> existing = new HashMap<String, String>();
		existing.put("GaugeLabel", "pdouble");
		existing.put("ProbeCount", "plong");
		// Fields that already exist are dropped from the map, so a second run against the same
		// core does not try to add them again.
		for (Map<String, Object> field : new SchemaRequest.Fields().process(s_solr).getFields()) {
			existing.remove(field.get("name"));
		}
		for (Map.Entry<String, String> field : existing.entrySet()) {
			Map<String, Object> attributes = new HashMap<String, Object>();
			attributes.put("name", field.getKey());
			attributes.put("type", field.getValue());
			attributes.put("stored", true);
			new SchemaRequest.AddField(attributes).process(s_solr);
		}
		// Removing these documents first means the assertions see only what this test's jobs
		// write.
		s_solr.deleteById(Arrays.asList("Datatype_Gauge", "Datatype_Probe", "Probes/Probe/P1"));
		s_solr.commit();

		System.setProperty("openspirit.data", "src/test/resources/probes.json");
		try {
			JobStatus status = runJob("schemaConflict", 2, "", "Probes");
			// The job fails on the type clash with the existing GaugeLabel field, and the
			// Datatype_Gauge document is not written.
			assertEquals(JobStatus.Status.FAILED, status.getStatus());
			assertTrue(status.getMessage().startsWith("Incompatible data type for attribute \"Gauge Label\""), status.getMessage());
			assertNull(s_solr.getById("Datatype_Gauge"));

			assertEquals(JobStatus.Status.SUCCEEDED, runJob("schemaPlong", 1, "", "Probes").getStatus());
			assertNotNull(s_solr.getById("Datatype_Probe"));
			// The value comes back as a Long from the plong field.
			assertEquals(7L, s_solr.getById("Probes/Probe/P1").getFieldValue("ProbeCount"));
		} finally {
			System.clearProperty("openspirit.data");
		}
	}

	/**
	 * Builds and runs a job as SolrScanApp does, with batches of one item, on one data source of a
	 * type without projects.
	 */
	private static JobStatus runJob(String name, int modelViewVersion, String imageDirectory, String dataSourceName) throws Exception
	{
		// Connecting loads the world from the file that openspirit.data names, or the default file
		// when it is not set.
		OpenSpirit osp = SolrScanApp.connectToOpenSpirit("test");
		List<DataSource> sources = new ArrayList<DataSource>();
		for (DataSourceTypeDefinition type : osp.getDataService().getDataSourceTypes()) {
			for (DataSourceDefinition dataSource : type.getDataSources()) {
				// A data source's toString is its name, so every source of that name in any type
				// is scanned.
				if (dataSource.toString().equals(dataSourceName)) {
					sources.add(DataSourceFactory.createDataSource(dataSource));
				}
			}
		}
		ScanJobManager manager = ScanJobManager.getInstance();
		ScanJob job = manager.createScanJob(name, name, Job.LogLevel.DEBUG, sources);
		// The Maps source is scanned with the Wells model view; any other name uses Probes.
		job.setModelView(dataSourceName.equals("Maps") ? "Wells" : "Probes", modelViewVersion);
		Properties config = new Properties();
		config.setProperty("SOLR_HOST", "localhost");
		config.setProperty("SOLR_PORT", PORT);
		config.setProperty("SOLR_CORE_NAME", "scan");
		// A batch size of 1 sends each item in its own Solr add.
		config.setProperty("SCAN_BATCH_SIZE", "1");
		config.setProperty("ORGANIZE_BY_PROJECT", "true");
		config.setProperty("IMAGE_DIRECTORY", imageDirectory);
		config.setProperty("IMAGE_FORMAT", "png");
		// No extra jar files are given; the plugin class is used directly.
		CustomOutputSettings settings = OutputSettingsFactory.createCustomOutputSettings(new File[0], SolrScanOutputPlugin.class);
		settings.setConfiguration(config);
		job.addCustomOutput(settings);
		((ModifiedItemsRule) job.addRule(ModifiedItemsRule.class)).setScanAllItems(true);
		((AllDataBoundingBoxRule) job.addRule(AllDataBoundingBoxRule.class)).set(true);
		manager.submitJob(job);
		JobStatus status;
		// Polls every 100 milliseconds until the job is no longer running, then returns the final
		// status.
		do {
			Thread.sleep(100);
			status = manager.getJobStatus(name);
		} while (status.getStatus() == JobStatus.Status.RUNNING);
		osp.disconnect();
		return status;
	}

	/**
	 * Runs SolrScanApp.main and returns what it printed to standard output and to standard error.
	 */
	private static String[] runMain(InputStream in, String... args)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		PrintStream stderr = System.err;
		InputStream stdin = System.in;
		// Autoflush puts everything main prints into the buffers before they are read.
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(err, true));
		System.setIn(in);
		try {
			SolrScanApp.main(args);
		} finally {
			System.setOut(stdout);
			System.setErr(stderr);
			System.setIn(stdin);
		}
		// Decoded with the platform's default charset.
		return new String[] { out.toString(), err.toString() };
	}

	/**
	 * The answers as one piped input, a line each.
	 */
	private static InputStream typed(String... lines)
	{
		// Each answer ends with a newline; with no answers the stream is a single empty line.
		return new ByteArrayInputStream((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
	}
}
