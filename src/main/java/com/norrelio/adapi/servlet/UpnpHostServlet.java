/*
 * Serves a UPnP device description as XML, rebuilt on every request. doPost derives a URL base
 * from the local address and port the request came in on. generateDescXML fills placeholders in a
 * desc.xml template under the app's data directory, using a model XML, shared preferences, build
 * info and a system property. The result goes into the shared xmldoc field, which doPost then
 * writes out; both methods lock the same servlet instance, so another request cannot overwrite the
 * text before it is sent. init must run first, since it sets serverContext.
 */
package com.norrelio.adapi.servlet;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemProperties;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class UpnpHostServlet extends HttpServlet {
	String proofOfLife = null;
	Context serverContext = null;
	
	/**
	 * Holds the most recent filled description; doPost reads it only after generateDescXML returns
	 * true.
	 */
	private String xmldoc = null;
	
	/**
	 * Returns false if the template file is missing or any step throws, and true only once every
	 * placeholder has been replaced in turn.
	 */
	private synchronized boolean generateDescXML(String urlbase){
		boolean ret = false;
		File xmldir = new File(serverContext.getApplicationInfo().dataDir+File.separator+"xmldocs");
		File srcxmlfile = new File(xmldir+File.separator+"desc.xml");
		if(!srcxmlfile.exists()) {
			System.out.println("desc.xml not exist");
			return ret;
		}

		xmldoc = new String();
		byte[] data = new byte[64];
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			// The model XML location can be overridden with the Java system property
			// adapi.modelxml; otherwise the vendor file URI is parsed.
			Document doc = docBuilder.parse(System.getProperty("adapi.modelxml", "file:///vendor/etc/model.xml"));
			
			// Only the first element of each tag is used; a missing tag gives an empty value,
			// except modelName, which falls back to XMP-2200.
			NodeList modelnames = doc.getElementsByTagName("modelName");
			NodeList modeldescriptions = doc.getElementsByTagName("modelDescription");
			NodeList modelurls = doc.getElementsByTagName("modelURL");
			NodeList manufacturers = doc.getElementsByTagName("manufacturer");
			NodeList manufacturerurls = doc.getElementsByTagName("manufacturerURL");
			
			FileInputStream fi = new FileInputStream(srcxmlfile);
			int len = 0;
			// Running total of bytes read, so that the decode below uses exactly what was copied
			// into bytes.
			int length = 0;
			while(true){
				len = fi.read(data);
				if(len == -1) break;
				length += len;
				bytes.write(data, 0, len);
				// The buffer is cleared so that a short final read leaves zeros rather than stale
				// bytes; only the len bytes read are kept.
				Arrays.fill(data, (byte)0 );
			}
			fi.close();
			// decode all bytes at once, so a character split across two reads stays whole
			xmldoc = new String(bytes.toByteArray(), 0, length, "UTF-8");
			
			//@url_base
			xmldoc = xmldoc.replaceFirst("%urlbase%", urlbase);
			
			//@friendlyname
			SharedPreferences public_settings = serverContext.getSharedPreferences("adapi_app_settings_key_public",0);
			// With no stored name, the friendly name becomes "Open Standard Media Player ()".
			String playername = public_settings.getString("info.playerName", "");
			// quoteReplacement keeps any $ or \ in the player name literal, and htmlEncode escapes
			// markup characters so the name cannot break the XML.
			xmldoc = xmldoc.replaceFirst("%friendlyname%", Matcher.quoteReplacement("Open Standard Media Player ("+TextUtils.htmlEncode(playername)+")"));
			
			//@modeldescription
			xmldoc = xmldoc.replaceFirst("%modeldescription%", modeldescriptions.getLength() > 0 ? TextUtils.htmlEncode(modeldescriptions.item(0).getTextContent()) : "");
			//@modelname
			xmldoc = xmldoc.replaceFirst("%modelname%", modelnames.getLength() > 0 ? TextUtils.htmlEncode(modelnames.item(0).getTextContent()) : "XMP-2200");
			//@modelurl
			xmldoc = xmldoc.replaceFirst("%modelurl%", modelurls.getLength() > 0 ? TextUtils.htmlEncode(modelurls.item(0).getTextContent()) : "");
			//@manufacturer
			xmldoc = xmldoc.replaceFirst("%manufacturer%", manufacturers.getLength() > 0 ? TextUtils.htmlEncode(manufacturers.item(0).getTextContent()) : "");
			//@manufacturerurl
			xmldoc = xmldoc.replaceFirst("%manufacturerurl%", manufacturerurls.getLength() > 0 ? TextUtils.htmlEncode(manufacturerurls.item(0).getTextContent()) : "");
			//@modelnumber
			xmldoc = xmldoc.replaceFirst("%modelnumber%", Build.DISPLAY);
			//@serialnumber
			xmldoc = xmldoc.replaceFirst("%serialnumber%", "uuid:"+SystemProperties.get("ro.adapi.playerId"));
			//@UDN
			xmldoc = xmldoc.replaceFirst("%udn%", "uuid:"+SystemProperties.get("ro.adapi.playerId"));
			
			// Reached only if parsing, reading and every replacement succeeded.
			ret = true;
			
		    } catch (Exception e) {
			      e.printStackTrace();
		    }
		    
		return ret;
	}
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// The hosting server must store the Android Context under this attribute; init
		// dereferences it straight away.
		serverContext = (Context) config.getServletContext().getAttribute("com.norrelio.console.httpd.context");
		proofOfLife = serverContext.getApplicationInfo().packageName;
	}
	
	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// GET requests are answered exactly like POST.
		doPost(req, resp);
	}

	@Override
	public synchronized void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String hostname = req.getLocalAddr();
		// strip an IPv6 zone id such as "%eth0"
		if(hostname.indexOf('%')!=-1) hostname = hostname.split("%", 2)[0];
		String urlbase = "http://" + hostname + ":" + req.getLocalPort();
		
		boolean genok = generateDescXML(urlbase);
		if(genok){
			resp.setStatus(HttpServletResponse.SC_OK);
			resp.setCharacterEncoding("UTF-8");
			resp.setContentType("application/xml");
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	        SimpleDateFormat httpFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
	        httpFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			// The split keeps only the text before a '+', so a zone printed as an offset such as
			// GMT+00:00 is cut back to GMT.
			resp.setHeader("Date",  httpFormat.format(cal.getTime()).split("\\+")[0]);
			resp.getOutputStream().print(xmldoc);
		}else{
			// On failure no content type is set; the body is a short JSON-like error string.
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			resp.getOutputStream().print("{'error':'generate xml failed'}");
		}
	}
}
