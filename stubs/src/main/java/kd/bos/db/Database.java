/*
 * Stand-in for the host platform: the one H2 database behind every route. The URL is the setting
 * security.db.url (system property or environment SECURITY_DB_URL), in memory by default. When the
 * database first opens, every schema/*.sql resource is run, in name order.
 */
package kd.bos.db;

import java.io.File;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class Database {

    private static final String DEFAULT_URL = "jdbc:h2:mem:security;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE;LOCK_TIMEOUT=20000";
    private static volatile boolean initialized;
    private static Connection keeper;

    private Database() {
    }

    public static String url() {
        String url = System.getProperty("security.db.url", System.getenv("SECURITY_DB_URL"));
        return url == null || url.isEmpty() ? DEFAULT_URL : url;
    }

    public static Connection open() throws SQLException {
        if (!initialized) {
            init();
        }
        return DriverManager.getConnection(url(), "sa", "");
    }

    private static synchronized void init() throws SQLException {
        if (initialized) {
            return;
        }
        keeper = DriverManager.getConnection(url(), "sa", "");
        try (Statement st = keeper.createStatement()) {
            for (String script : schemaScripts()) {
                for (String sql : splitStatements(script)) {
                    st.execute(sql);
                }
            }
        }
        initialized = true;
    }

    /** Statements ended by ';' at the end of a line. */
    public static List<String> splitStatements(String script) {
        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (String line : script.split("\r?\n")) {
            String trimmed = line.trim();
            if (trimmed.startsWith("--") && current.length() == 0) {
                continue;
            }
            current.append(line).append('\n');
            if (trimmed.endsWith(";")) {
                String sql = current.toString().trim();
                statements.add(sql.substring(0, sql.length() - 1));
                current.setLength(0);
            }
        }
        if (!current.toString().trim().isEmpty()) {
            statements.add(current.toString().trim());
        }
        return statements;
    }

    private static List<String> schemaScripts() {
        try {
            TreeSet<String> names = new TreeSet<>();
            ClassLoader loader = Database.class.getClassLoader();
            Enumeration<URL> roots = loader.getResources("schema");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    String[] files = new File(root.toURI()).list();
                    for (String f : files == null ? new String[0] : files) {
                        if (f.endsWith(".sql")) {
                            names.add("schema/" + f);
                        }
                    }
                } else if ("jar".equals(root.getProtocol())) {
                    JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                        String name = e.nextElement().getName();
                        if (name.startsWith("schema/") && name.endsWith(".sql")) {
                            names.add(name);
                        }
                    }
                }
            }
            List<String> scripts = new ArrayList<>();
            for (String name : names) {
                try (InputStream in = loader.getResourceAsStream(name)) {
                    scripts.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            return scripts;
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the schema: " + e.getMessage(), e);
        }
    }
}
