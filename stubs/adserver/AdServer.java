/*
 * A plain stand-in for the Adad ad server, which can't be had here. It issues device tokens,
 * serves the ads of its ads file to the tokens it issued, and keeps and prints the impressions
 * and clicks that reports bring. It listens on 127.0.0.1; the library reaches it through the
 * JVM's proxy settings (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT).
 *
 * Start: java stubs/adserver/AdServer.java PORT ADS_FILE
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServer {
	private final HttpServer mServer;
	private final String mAds;
	private final Set<String> mTokens = ConcurrentHashMap.newKeySet();
	private final List<String> mLog = new CopyOnWriteArrayList<String>();

	public AdServer(int port, String adsFile) throws IOException{
		mAds = new String(Files.readAllBytes(Paths.get(adsFile)), StandardCharsets.UTF_8);
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/get_token/", exchange -> answer(exchange, getToken(readForm(exchange))));
		mServer.createContext("/request_ads/", exchange -> answer(exchange, requestAds(readForm(exchange))));
		mServer.createContext("/report/", exchange -> answer(exchange, report(readForm(exchange))));
		mServer.start();
	}

	public int getPort(){
		return mServer.getAddress().getPort();
	}

	public void stop(){
		mServer.stop(0);
	}

	/** A line for each token issued, ads request, impression, click and refused report. */
	public List<String> getLog(){
		return mLog;
	}

	private String getToken(Map<String, String> form){
		String appToken = form.getOrDefault("token", "");
		String token = "error";
		if(!appToken.isEmpty()){
			token = UUID.randomUUID().toString();
			mTokens.add(token);
		}
		log("token " + token + " for app " + appToken);
		return "<adad><token>" + token + "</token></adad>";
	}

	private String requestAds(Map<String, String> form){
		String token = form.get("token");
		boolean issued = mTokens.contains(token);
		log("ads for " + token + (issued ? "" : ": no ads, unknown token"));
		return issued ? mAds : "<ads/>";
	}

	private String report(Map<String, String> form){
		String token = form.get("token");
		if(!mTokens.contains(token)){
			log("report refused: unknown token " + token);
			return "<adad><result>UNKNOWN_TOKEN</result></adad>";
		}
		int impressions = Integer.parseInt(form.get("impressions"));
		for(int i=0; i<impressions; i++){
			log("impression adid=" + form.get("imp" + i + "adid") + " millis=" + form.get("imp" + i + "millis")
				+ " timezone=" + form.get("imp" + i + "timezone") + " length=" + form.get("imp" + i + "length"));
		}
		int clicks = Integer.parseInt(form.get("clicks"));
		for(int i=0; i<clicks; i++){
			log("click adid=" + form.get("click" + i + "adid") + " millis=" + form.get("click" + i + "millis")
				+ " timezone=" + form.get("click" + i + "timezone"));
		}
		return "<adad><result>OK</result></adad>";
	}

	private void log(String line){
		mLog.add(line);
		System.out.println(line);
	}

	private static Map<String, String> readForm(HttpExchange exchange) throws IOException{
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> form = new HashMap<String, String>();
		for(String field : body.split("&")){
			int eq = field.indexOf('=');
			if(eq > 0){
				form.put(field.substring(0, eq), URLDecoder.decode(field.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static void answer(HttpExchange exchange, String xml) throws IOException{
		byte[] body = xml.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try(OutputStream os = exchange.getResponseBody()){
			os.write(body);
		}
	}

	public static void main(String[] args) throws IOException{
		AdServer server = new AdServer(Integer.parseInt(args[0]), args[1]);
		System.out.println("Stand-in ad server on 127.0.0.1:" + server.getPort());
	}
}
