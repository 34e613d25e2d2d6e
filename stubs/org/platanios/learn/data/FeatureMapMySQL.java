// Stand-in for org.platanios.learn.data.FeatureMapMySQL (no registry serves the library): stores
// the serialized feature vector of each name and view in a table of a MySQL/MariaDB database,
// reached over JDBC (the JDBC driver must be on the class path at run time).
package org.platanios.learn.data;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.platanios.learn.math.matrix.Vector;

public class FeatureMapMySQL<T extends Vector> {
    private final int numberOfViews;
    private final String host, username, password, databaseName, tableName;
    private Connection connection;

    public FeatureMapMySQL(int numberOfViews, String host, String username, String password, String databaseName,
            String tableName) {
        this.numberOfViews = numberOfViews;
        this.host = host;
        this.username = username;
        this.password = password;
        this.databaseName = databaseName;
        this.tableName = tableName;
    }

    public synchronized void addFeatureMappings(String name, T features, int view) throws Exception {
        if (view < 0 || view >= numberOfViews) throw new IllegalArgumentException("No view " + view);
        if (connection == null) {
            connection = DriverManager.getConnection(host + databaseName, username, password);
            connection.createStatement().execute("CREATE TABLE IF NOT EXISTS " + tableName
                    + " (name VARCHAR(100) NOT NULL, view INT NOT NULL, features LONGBLOB, PRIMARY KEY (name, view))");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(features);
        out.close();
        PreparedStatement st = connection.prepareStatement("REPLACE INTO " + tableName + " (name, view, features) VALUES (?, ?, ?)");
        st.setString(1, name);
        st.setInt(2, view);
        st.setBytes(3, bytes.toByteArray());
        st.executeUpdate();
        st.close();
    }
}
