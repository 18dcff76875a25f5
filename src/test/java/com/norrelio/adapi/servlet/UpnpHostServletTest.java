/*
 * Tests UpnpHostServlet over real HTTP against an embedded Jetty server. Each test writes a model
 * XML into a temporary file, points the adapi.modelxml system property at it, and starts the
 * server through HttpdExample.start. The server gets player name "Den & $1 <x>" and id "id-42".
 * The helpers fetch, body and assertFields then check the status, the body and the filled-in tags,
 * and stop tears down the property and the server after every test.
 */
package com.norrelio.adapi.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.eclipse.jetty.server.Server;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpnpHostServletTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	Context context = RuntimeEnvironment.getApplication();
	Server server;
	
	private void start(String model) throws Exception {
		File modelxml = tmp.newFile("model.xml");
		Files.write(modelxml.toPath(), model.getBytes(StandardCharsets.UTF_8));
		System.setProperty("adapi.modelxml", modelxml.getPath());
		// Port 0 lets Jetty choose a free port, which fetch reads back from server.getURI(); the
		// name's &, < and > must come out entity-escaped while "$1" stays literal.
		server = HttpdExample.start(context, "Den & $1 <x>", "id-42", 0);
	}
	
	private HttpURLConnection fetch(String method, int status) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:"+server.getURI().getPort()+"/desc.xml").openConnection();
		conn.setRequestMethod(method);
		assertEquals(status, conn.getResponseCode());
		return conn;
	}
	
	private String body(String method, int status) throws Exception {
		HttpURLConnection conn = fetch(method, status);
		// HttpURLConnection throws from getInputStream on error statuses, so 500 bodies are read
		// from getErrorStream instead.
		try(InputStream in = status == 200 ? conn.getInputStream() : conn.getErrorStream()){
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
	
	/**
	 * Arguments come in tag/value pairs, so ("modelName", "M-1") checks for
	 * "<modelName>M-1</modelName>"; an odd count runs past the array's end.
	 */
	private static void assertFields(String body, String... tagsAndValues) {
		for(int i = 0; i < tagsAndValues.length; i += 2){
			String field = "<"+tagsAndValues[i]+">"+tagsAndValues[i+1]+"</"+tagsAndValues[i]+">";
			assertTrue(field+" in "+body, body.contains(field));
		}
	}
	
	@After
	public void stop() throws Exception {
		// Cleared so a later test never reads this test's model path; server stays null if start
		// threw before assigning it.
		System.clearProperty("adapi.modelxml");
		if(server != null) server.stop();
	}
	
	@Test
	public void getAndPostServeTheFilledDescription() throws Exception {
		start("<model><modelName>M-1</modelName><modelDescription>Desc</modelDescription><modelURL>http://m.test/</modelURL>"
				+"<manufacturer>Maker &amp; Co</manufacturer><manufacturerURL>http://maker.test/</manufacturerURL></model>");
		// Only the Content-Type header is checked here; the body is read by a second request.
		assertTrue(fetch("GET", 200).getContentType().startsWith("application/xml"));
		String body = body("GET", 200);
		assertFields(body, "URLBase", "http://127.0.0.1:"+server.getURI().getPort(),
				"friendlyName", "Open Standard Media Player (Den &amp; $1 &lt;x&gt;)", "modelName", "M-1", "modelDescription", "Desc",
				"modelURL", "http://m.test/", "manufacturer", "Maker &amp; Co", "manufacturerURL", "http://maker.test/",
				"modelNumber", Build.DISPLAY, "serialNumber", "uuid:id-42", "UDN", "uuid:id-42");
		assertTrue(body.endsWith("</root>\n"));
		assertEquals(body, body("POST", 200));
	}
	
	@Test
	public void modelWithoutFieldsGivesFallbacks() throws Exception {
		start("<model/>");
		// An empty model yields "XMP-2200" as modelName and empty text for the other four fields.
		assertFields(body("GET", 200), "modelName", "XMP-2200", "modelDescription", "", "modelURL", "",
				"manufacturer", "", "manufacturerURL", "");
	}
	
	@Test
	public void multibyteTemplateAndConcurrentRequestsGetTheWholeDescription() throws Exception {
		start("<model/>");
		File template = new File(context.getApplicationInfo().dataDir+File.separator+"xmldocs", "desc.xml");
		// Forty two-byte é characters make 80 UTF-8 bytes but only 40 chars, so the body must
		// arrive whole with the comment and the closing root tag.
		String comment = "<!--"+"\u00e9".repeat(40)+"-->";
		Files.writeString(template.toPath(), Files.readString(template.toPath()).replaceFirst("\n", "\n"+comment+"\n"));
		String body = body("GET", 200);
		assertTrue(body, body.contains(comment) && body.endsWith("</root>\n"));
		ExecutorService pool = Executors.newFixedThreadPool(8);
		Callable<String> get = () -> body("GET", 200);
		// 200 requests across 8 threads must each match the single-threaded body exactly.
		for(Future<String> reply : pool.invokeAll(Collections.nCopies(200, get))) assertEquals(body, reply.get());
		pool.shutdown();
	}
	
	@Test
	public void unparseableModelOrMissingTemplateFails() throws Exception {
		// An unclosed root element cannot be parsed, so the servlet answers 500.
		start("<model>");
		assertEquals("{'error':'generate xml failed'}", body("GET", 500));
		// The property still points at this file, so the model is now valid, and only the deleted
		// template causes the second 500.
		Files.write(new File(tmp.getRoot(), "model.xml").toPath(), "<model/>".getBytes(StandardCharsets.UTF_8));
		new File(context.getApplicationInfo().dataDir+File.separator+"xmldocs", "desc.xml").delete();
		assertEquals("{'error':'generate xml failed'}", body("GET", 500));
	}
}
