// Replacement for the AMS/CDS search server, which can't be had. It loads the reference WAV files
// given at its start, listens on 127.0.0.1, and answers each query that the remote worker posts
// to its path (16-bit little-endian samples) with one "id confidence timestamp" line per match,
// found by the local worker's rule.
// Start: java -Djava.library.path=target/native -cp target/classes
//        com.nortaren.audioid.framework.SearchServer <port, 0 for a free one> <path> <file.wav>...
package com.nortaren.audioid.framework;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class SearchServer
{
	private final LocalSearchWorker worker;
	private final HttpServer server;

	public SearchServer(int port, String path, String... wavFiles) throws IOException, AudioidException
	{
		System.loadLibrary("audioid");
		worker = new LocalSearchWorker(IdentificationController.SolutionType.InApp, wavFiles.length, (short) 1, (short) 10, false);
		for(String file : wavFiles)
			worker.addFingerprint(file, null);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(path, this::answer);
		server.start();
	}

	public int getPort() { return server.getAddress().getPort(); }

	public void stop()
	{
		server.stop(0);
		worker.destroy();
	}

	private synchronized void answer(HttpExchange exchange) throws IOException
	{
		byte[] body = exchange.getRequestBody().readAllBytes();
		short[] query = new short[body.length / 2];
		ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(query);

		StringBuilder reply = new StringBuilder();
		int status = 200;
		try {
			for(IdentifyResult result : worker.search(query))
				reply.append(result.getId()).append(' ').append(result.getConfidence()).append(' ')
						.append(result.getTimestamp()).append('\n');
		} catch (AudioidException e) {
			status = 500;
			reply.append(e.getMessage());
		}
		byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}

	public static void main(String[] args) throws Exception
	{
		SearchServer server = new SearchServer(Integer.parseInt(args[0]), args[1], Arrays.copyOfRange(args, 2, args.length));
		System.out.println("listening on 127.0.0.1:" + server.getPort() + args[1]);
	}
}
