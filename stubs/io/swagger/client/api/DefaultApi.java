/*
 * Stand-in for the client generated for the city bus operator's web API: the two calls the app
 * makes, sent over HTTP to the base address in the system property "busapi.url" (by default the
 * operator's own). Each returns the reply's JSON text; a refused request or an error status throws.
 */
package io.swagger.client.api;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Swagger-generated Java clients usually turn replies into model objects and report failures as
 * ApiException, but this stub returns the raw JSON text and throws IOException instead.
 */
public class DefaultApi {

	private final String basePath = System.getProperty("busapi.url", "https://openapi.emtmadrid.es/v2");

	public String login(String email, String password) throws IOException {
		HttpURLConnection c = open("/mobilitylabs/user/login/");
		c.setRequestProperty("email", email);
		c.setRequestProperty("password", password);
		return read(c);
	}

	public String arrives(String stopId, String accessToken) throws IOException {
		HttpURLConnection c = open("/transport/busemtmad/stops/" + stopId + "/arrives/");
		c.setRequestProperty("accessToken", accessToken);
		c.setRequestProperty("Content-Type", "application/json");
		c.setDoOutput(true); // makes it a POST
		c.getOutputStream().write("{}".getBytes("UTF-8"));
		return read(c);
	}

	private HttpURLConnection open(String path) throws IOException {
		return (HttpURLConnection) new URL(basePath + path).openConnection();
	}

	private static String read(HttpURLConnection c) throws IOException {
		if (c.getResponseCode() >= 400) {
			throw new IOException("HTTP " + c.getResponseCode() + " from " + c.getURL());
		}
		Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}
}
