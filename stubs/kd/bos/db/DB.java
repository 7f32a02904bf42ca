// Stand-in for the host platform: SQL on one in-memory H2 database for every route, created from kem/schema.sql.
package kd.bos.db;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.algo.DataSet;
import kd.bos.algo.SqlDataSet;

public class DB {
    public static final String URL = "jdbc:h2:mem:kem;DB_CLOSE_DELAY=-1;NON_KEYWORDS=TIME,DATE,TYPE,NUMBER,NAME,VALUE,GROUP,KEY,USER,YEAR,MONTH,DAY,HOUR,MINUTE,SECOND,STATUS";
    private static volatile boolean ready;

    public static Connection getConnection() throws SQLException {
        if (!ready) {
            synchronized (DB.class) {
                if (!ready) {
                    init();
                    ready = true;
                }
            }
        }
        return DriverManager.getConnection(URL, "sa", "");
    }

    private static void init() throws SQLException {
        try (Connection c = DriverManager.getConnection(URL, "sa", ""); Statement st = c.createStatement()) {
            st.execute("DROP ALL OBJECTS");
            InputStream in = DB.class.getClassLoader().getResourceAsStream("kem/schema.sql");
            if (in == null) {
                return;
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
            in.close();
            for (String sql : new String(buf.toByteArray(), StandardCharsets.UTF_8).split(";[ \\t]*(\\r?\\n|$)")) {
                if (!sql.replaceAll("(?m)^\\s*--.*$", "").trim().isEmpty()) {
                    st.execute(sql);
                }
            }
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    /** Drops everything; the schema is run again at the next use. */
    public static synchronized void reset() {
        ready = false;
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i];
            ps.setObject(i + 1, v instanceof java.util.Date && !(v instanceof java.sql.Timestamp) ? new java.sql.Timestamp(((java.util.Date) v).getTime()) : v);
        }
        return ps;
    }

    public static <T> T query(String route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection c = getConnection(); PreparedStatement ps = prepare(c, sql, params)) {
            return handler.handle(ps.executeQuery());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static DataSet queryDataSet(String algoKey, String route, String sql) {
        // algoKey is ignored, and no parameters can be passed, since the data set is built from
        // the SQL text alone.
        return new SqlDataSet(sql, new Object[0]);
    }

    public static int update(String route, String sql, Object[] params) {
        try (Connection c = getConnection(); PreparedStatement ps = prepare(c, sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static boolean execute(String route, String sql, Object[] params) {
        try (Connection c = getConnection(); PreparedStatement ps = prepare(c, sql, params)) {
            return ps.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }
}
