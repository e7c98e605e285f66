// Starts a real Solr 8.11.4 (solr-core from Maven Central) in Jetty for the scan to write to:
// port $SOLR_PORT (default 8983), context /solr, the Solr home given as the one argument.
package solr;

import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.client.solrj.embedded.JettySolrRunner;

public class SolrLauncher {

	public static void main(String[] args) throws Exception
	{
		String port = System.getenv("SOLR_PORT");
		JettyConfig config = JettyConfig.builder().setPort(port == null ? 8983 : Integer.parseInt(port)).setContext("/solr").build();
		new JettySolrRunner(args[0], config).start();
		Thread.currentThread().join();
	}
}
