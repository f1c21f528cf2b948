/*
 * Answers both GET and POST with the fixed plain-text body NATServerRunning, so a caller can check
 * that the server responds by matching that string. Any failure while writing just ends the
 * request, and the buffered stream is closed either way.
 */
package com.calvodex.fap.api;

import java.io.BufferedOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NATServerStatusServlet extends HttpServlet {

	public void doPost(HttpServletRequest servReq, HttpServletResponse servResp) throws ServletException, IOException {
		doGet(servReq, servResp);
	}

	public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		BufferedOutputStream bos = null;
		try {
			res.setContentType("text/plain");
			bos = new BufferedOutputStream(res.getOutputStream());
			byte[] b = "NATServerRunning".getBytes();
			bos.write(b, 0, b.length);
			bos.flush();
		} catch (Exception e) {
			return;
		} finally {
			if (bos != null) {
				bos.close();
			}
		}
	}
}
