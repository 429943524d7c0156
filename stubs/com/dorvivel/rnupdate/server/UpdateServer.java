/*
 * The constructor sorts versions numerically before loading them (so 1.0.10 ranks above 1.0.9),
 * which makes the last one loaded mNewest, then binds and starts the server. Package metadata and
 * MD5s are fixed at construction, while /files reads the disk on each request, so a zip rewritten
 * later no longer matches its served MD5. /patch always diffs from the requested version to
 * mNewest. A zip without the bundle entry leaves bundleMd5 null, and an empty body is sent with
 * length -1, meaning no body.
 */
package com.dorvivel.rnupdate.server;

import com.dorvivel.rnupdate.local.CRLocalFileHelper;
import com.dorvivel.rnupdate.local.model.CRUpdateModel;
import com.dorvivel.rnupdate.local.model.CRUpdateRespModel;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import io.sigpipe.jbsdiff.Diff;
import okio.ByteString;

/**
 * Stand-in update server for runs and tests (the real one is not part of this project), on
 * loopback. At start it reads a folder of package zips named by version ("1.0.1.zip"; a file
 * "1.0.1.force" beside one marks a forced update) and computes their MD5s. GET /check answers with
 * the newest package, and with a bsdiff patch from the client's resVer when that package is known;
 * GET /patch/VERSION serves that patch; GET /files/NAME serves any file of the folder (APKs too).
 */
public class UpdateServer {
    private final HttpServer mServer;
    private final File mDir;
    private final Map<String, Package> mPackages = new LinkedHashMap<>();
    private Package mNewest;

    private static class Package {
        String version;
        byte[] bytes;
        String md5;
        String bundleMd5;
        String assetMd5;
        boolean force;
    }

    public UpdateServer(File dir, int port) throws IOException {
        mDir = dir;
        List<String> versions = new ArrayList<>();
        for (String name : dir.list()) {
            if (name.endsWith(".zip")) versions.add(name.substring(0, name.length() - 4));
        }
        versions.sort(UpdateServer::compareVersions);
        for (String version : versions) {
            Package p = new Package();
            File zip = new File(dir, version + ".zip");
            p.version = version;
            p.bytes = CRLocalFileHelper.read(zip).toByteArray();
            p.md5 = ByteString.of(p.bytes).md5().hex();
            try (ZipFile zipFile = new ZipFile(zip)) {
                if (zipFile.getEntry(CRLocalFileHelper.BUNDLE) != null) {
                    p.bundleMd5 = CRLocalFileHelper.read(zipFile, CRLocalFileHelper.BUNDLE).md5().hex();
                }
                p.assetMd5 = CRLocalFileHelper.assetsMd5(zipFile);
            }
            p.force = new File(dir, version + ".force").exists();
            mPackages.put(version, p);
            mNewest = p;
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/check", this::check);
        mServer.createContext("/patch/", this::patch);
        mServer.createContext("/files/", this::file);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void check(HttpExchange exchange) throws IOException {
        String resVer = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("resVer=")) resVer = URLDecoder.decode(pair.substring(7), "UTF-8");
        }
        CRUpdateRespModel resp = new CRUpdateRespModel();
        if (mNewest != null) {
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            CRUpdateModel data = new CRUpdateModel();
            data.setCanUpdate(!mNewest.version.equals(resVer));
            data.setCanUpdateResV(mNewest.version);
            data.setBundleMD5(mNewest.bundleMd5);
            data.setAssetMD5(mNewest.assetMd5);
            data.setResUrl(base + "/files/" + mNewest.version + ".zip");
            data.setResMD5(mNewest.md5);
            data.setForce(mNewest.force);
            if (resVer != null && mPackages.containsKey(resVer) && !mNewest.version.equals(resVer)) {
                data.setPatchPkg(resVer);
                data.setPatchUrl(base + "/patch/" + resVer);
                data.setPatchFullMD5(mNewest.md5);
            }
            resp.setData(data);
        }
        send(exchange, 200, new Gson().toJson(resp).getBytes(StandardCharsets.UTF_8));
    }

    private void patch(HttpExchange exchange) throws IOException {
        Package from = mPackages.get(exchange.getRequestURI().getPath().substring("/patch/".length()));
        if (from == null) {
            send(exchange, 404, new byte[0]);
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            Diff.diff(from.bytes, mNewest.bytes, out);
        } catch (Exception e) {
            throw new IOException(e);
        }
        send(exchange, 200, out.toByteArray());
    }

    private void file(HttpExchange exchange) throws IOException {
        File file = new File(mDir, exchange.getRequestURI().getPath().substring("/files/".length()));
        if (file.isFile()) {
            send(exchange, 200, CRLocalFileHelper.read(file).toByteArray());
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static int compareVersions(String a, String b) {
        int[] x = Arrays.stream(a.split("\\.")).mapToInt(Integer::parseInt).toArray();
        int[] y = Arrays.stream(b.split("\\.")).mapToInt(Integer::parseInt).toArray();
        return Arrays.compare(x, y);
    }
}
