package com.belbeto.go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Api.Err err(String server) {
        Api.prefs(app).edit().putString("server", server).commit();
        try {
            Api.call(app, "POST", "/go/login", Api.json("phone", "5000000000", "password", "wrong"));
        } catch (Api.Err e) { return e; }
        throw new AssertionError("no error");
    }

    @Test public void siblingIsTheOtherHttpsHostOfTheSameSiteAndPort() {
        assertEquals("https://courier.example", Api.sibling("https://www.courier.example", "https://courier.example/api/x"));
        assertEquals("https://www.a.example:8443", Api.sibling("https://a.example:8443", "https://www.a.example:8443/api"));
        assertNull(Api.sibling("https://www.a.example", "https://www.a.example/api"));
        assertNull(Api.sibling("https://www.a.example", "https://evil.example/api"));
        assertNull(Api.sibling("https://www.a.example", "http://a.example/api"));
        assertNull(Api.sibling("https://a.example", "https://www.a.example:8443/api"));
        assertNull(Api.sibling("https://a.example", null));
    }

    @Test public void aClientErrorCarriesTheServersErrorText() throws Exception {
        Api.Err e = err(Stub.url());
        assertEquals(401, e.code);
        assertEquals("Telefon veya şifre hatalı", e.getMessage());
    }

    @Test public void aNonJsonReplyIsAnInvalidReply() throws Exception {
        HttpServer page = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        page.createContext("/", x -> {
            byte[] html = "<html>bakım</html>".getBytes("UTF-8");
            x.sendResponseHeaders(200, html.length);
            x.getResponseBody().write(html);
            x.close();
        });
        page.start();
        try {
            Api.Err e = err("http://localhost:" + page.getAddress().getPort());
            assertEquals(200, e.code);
            assertTrue(e.getMessage().startsWith("Sunucudan geçersiz yanıt"));
        } finally { page.stop(0); }
    }

    @Test public void anUnreachableServerIsCodeZero() {
        Api.Err e = err("https://localhost:1");
        assertEquals(0, e.code);
        assertTrue(e.getMessage().startsWith("Sunucuya ulaşılamıyor"));
    }
}
