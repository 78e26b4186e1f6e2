/*
 * Stand-in for the app's backend (backend.example), which can't be had here: the HTTP service
 * that takes tracking uploads (port 32423) and the gRPC speech service (port 32421), both on this
 * machine's loopback. stubs/hosts points backend.example here. The speech service speaks TLS (ALPN
 * h2) with the build's keystore, target/backend.p12, which the tests' JVM trusts; it relays each
 * connection to the plaintext gRPC server on a free loopback port. The speech service is no real
 * recognizer: each answer is computed from the audio that the stream brought, its length and
 * loudness.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.grpc.Server;
import io.grpc.ServerServiceDefinition;
import io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;
import io.speech.recognition.proto.AudioRequest;
import io.speech.recognition.proto.RecognitionResponse;
import io.speech.recognition.proto.SpeechRecognizerGrpc;

import org.conscrypt.Conscrypt;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

public final class BackendStandIn {
    public static final int HTTP_PORT = 32423;
    public static final int SPEECH_PORT = 32421;

    /** The tracking uploads, parsed, in the order they came. */
    public final List<JsonObject> trackings = new CopyOnWriteArrayList<>();
    /** The speech streams, in the order they opened. */
    public final List<SpeechStream> speechStreams = new CopyOnWriteArrayList<>();

    private final HttpServer http;
    private final Server speech;
    private final SSLServerSocket speechTls;

    private BackendStandIn() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, HTTP_PORT), 0);
        http.createContext("/tracking", this::tracking);
        ServerServiceDefinition service = ServerServiceDefinition.builder(SpeechRecognizerGrpc.SERVICE_NAME)
                .addMethod(SpeechRecognizerGrpc.METHOD_RECOGNIZE, ServerCalls.asyncBidiStreamingCall(responses -> {
                    SpeechStream stream = new SpeechStream(responses);
                    speechStreams.add(stream);
                    return stream;
                }))
                .build();
        speech = NettyServerBuilder.forAddress(new InetSocketAddress(loopback, 0)).addService(service).build();
        speechTls = (SSLServerSocket) tls().getServerSocketFactory().createServerSocket(SPEECH_PORT, 50, loopback);
    }

    /** TLS with the key of the keystore that javax.net.ssl.trustStore names. */
    private static SSLContext tls() throws IOException {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password);
            SSLContext context = SSLContext.getInstance("TLS", Conscrypt.newProvider());
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Takes each TLS connection, offers h2, and relays it to the gRPC server until either side ends. */
    private void relayTls() {
        while (!speechTls.isClosed()) {
            try {
                SSLSocket client = (SSLSocket) speechTls.accept();
                Conscrypt.setApplicationProtocols(client, new String[] {"h2"});
                Socket server = new Socket(InetAddress.getLoopbackAddress(), speech.getPort());
                relay(client, server);
                relay(server, client);
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private static void relay(Socket from, Socket to) {
        Thread thread = new Thread(() -> {
            try (Socket in = from; Socket out = to) {
                in.getInputStream().transferTo(out.getOutputStream());
            } catch (IOException e) {
                // the other direction closed both
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public static BackendStandIn start() throws IOException {
        BackendStandIn backend = new BackendStandIn();
        backend.http.start();
        backend.speech.start();
        Thread relay = new Thread(backend::relayTls);
        relay.setDaemon(true);
        relay.start();
        return backend;
    }

    public void stop() {
        http.stop(0);
        speech.shutdownNow();
        try {
            speechTls.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** POST /tracking keeps an upload and answers how many there are; GET /tracking lists them. */
    private void tracking(HttpExchange exchange) throws IOException {
        int code = 200;
        String answer;
        if ("POST".equals(exchange.getRequestMethod())) {
            try (InputStreamReader body = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                trackings.add(JsonParser.parseReader(body).getAsJsonObject());
                JsonObject count = new JsonObject();
                count.addProperty("count", trackings.size());
                answer = count.toString();
            } catch (JsonParseException | IllegalStateException e) {
                code = 400;
                answer = "{\"error\":\"not a JSON object\"}";
            }
        } else if ("GET".equals(exchange.getRequestMethod())) {
            answer = new Gson().toJson(trackings);
        } else {
            code = 405;
            answer = "{\"error\":\"method not allowed\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** One recognition stream: it collects the audio and answers from what it has. */
    public static final class SpeechStream implements StreamObserver<AudioRequest> {
        /** The device id of the stream's first chunk. */
        public volatile String firstDeviceId;
        public volatile int chunks;
        public volatile boolean ended;
        private final ByteArrayOutputStream audio = new ByteArrayOutputStream();
        private final StreamObserver<RecognitionResponse> responses;

        SpeechStream(StreamObserver<RecognitionResponse> responses) {
            this.responses = responses;
        }

        @Override
        public synchronized void onNext(AudioRequest request) {
            if (chunks++ == 0) {
                firstDeviceId = request.deviceId;
            }
            audio.write(request.audio, 0, request.audio.length);
            if (request.isLast || request.audio.length > 0) {
                RecognitionResponse response = new RecognitionResponse();
                response.text = describe(audio.toByteArray());
                response.isFinal = request.isLast;
                responses.onNext(response);
            }
            if (request.isLast) {
                ended = true;
                responses.onCompleted();
            }
        }

        @Override
        public void onError(Throwable t) {
        }

        @Override
        public synchronized void onCompleted() {
            if (!ended) {
                ended = true;
                responses.onCompleted();
            }
        }

        public synchronized byte[] audio() {
            return audio.toByteArray();
        }

        /** 16 kHz mono 16-bit little-endian PCM: its length in seconds and its RMS level. */
        public static String describe(byte[] pcm) {
            int samples = pcm.length / 2;
            double sum = 0;
            for (int i = 0; i < samples; i++) {
                short sample = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
                sum += (double) sample * sample;
            }
            long level = samples == 0 ? 0 : Math.round(Math.sqrt(sum / samples));
            return String.format(Locale.US, "%.1f seconds of speech at level %d", samples / 16000.0, level);
        }
    }
}
