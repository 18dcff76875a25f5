package com.norrelio.adapi.servlet;

import android.content.Context;
import android.os.SystemProperties;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Stands in for the player's httpd (the host, not rebuilt here), with Robolectric for the Android
 * device: it lays out the device's data as the player holds it and serves UpnpHostServlet at
 * /desc.xml from embedded Jetty until stopped.
 * mvn -q test -Dtest=HttpdExample -Dadapi.modelxml=stubs/model.xml -DplayerName=... -DplayerId=...
 */
@RunWith(RobolectricTestRunner.class)
public class HttpdExample {
	/**
	 * Returns a started server; the caller must stop or join it. Port 0 binds a free port, which
	 * the tests read back from the server URI.
	 */
	static Server start(Context context, String playerName, String playerId, int port) throws Exception {
		File xmldir = new File(context.getApplicationInfo().dataDir+File.separator+"xmldocs");
		xmldir.mkdirs();
		try(InputStream in = HttpdExample.class.getResourceAsStream("/xmldocs/desc.xml")){
			// REPLACE_EXISTING restores the template on every start, since a test rewrites this
			// file in place.
			Files.copy(in, new File(xmldir, "desc.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// commit() writes synchronously, so the name is stored before the server takes requests.
		context.getSharedPreferences("adapi_app_settings_key_public", Context.MODE_PRIVATE).edit().putString("info.playerName", playerName).commit();
		SystemProperties.set("ro.adapi.playerId", playerId);
		
		ServletContextHandler handler = new ServletContextHandler();
		handler.setAttribute("com.norrelio.console.httpd.context", context);
		handler.addServlet(UpnpHostServlet.class, "/desc.xml");
		Server server = new Server(port);
		server.setHandler(handler);
		server.start();
		return server;
	}
	
	@Test
	public void serve() throws Exception {
		// join() blocks until the server stops. The defaults are an empty name and id on port
		// 8080.
		start(RuntimeEnvironment.getApplication(), System.getProperty("playerName", ""),
				System.getProperty("playerId", ""), Integer.getInteger("port", 8080)).join();
	}
}
