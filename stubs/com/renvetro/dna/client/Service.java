/*
 * Stand-in for the DNA middleware's client service (written from its callers). A JAVA service
 * is a running server Service of this JVM: exec calls its function handler, handing arguments
 * and result over as they are. A database service (Type SQL, declared by the system property
 * dna.jdbc.<service name> holding a JDBC URL) runs the SQL over JDBC: exec(sql) returns the
 * executed Statement, exec(sql, params) the executed PreparedStatement with the params bound in
 * order. A failing query throws its SQLException; a lost connection, like a JAVA service that is
 * not running, leaves the service unconnected and throws an IllegalStateException.
 */
package com.renvetro.dna.client;

import com.renvetro.dna.comm.Message;
import com.renvetro.dna.data.q.QDataManager;

import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Service {

	private static final Logger logger = LoggerFactory.getLogger(Service.class);

	public enum ReconnectStrategy {
		SameInstanceAlways, SameInstanceThenAnyInstance
	}

	private final String name;
	private final String instance;
	private final String type;
	private final String user;
	private final String password;
	private final Connection connection = new Connection();
	private java.sql.Connection jdbc;
	private volatile boolean connected;
	private ReconnectStrategy reconnectStrategy;
	private int timeout;

	public Service(Message answer, String user, String password) {
		this.name = (String) answer.get("Service");
		this.instance = (String) answer.get("Instance");
		this.type = (String) answer.get("Type");
		this.user = user;
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public String getInstance() {
		return instance;
	}

	public String getServiceType() {
		return type;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setReconnectStrategy(ReconnectStrategy reconnectStrategy) {
		this.reconnectStrategy = reconnectStrategy;
	}

	/** Kept only: calls within one JVM are not timed out. */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public Connection getConnection() {
		return connection;
	}

	public QDataManager getDataManager() {
		return QDataManager.getInstance();
	}

	/** Opens the connection; a failure is logged and leaves the service unconnected. */
	public void connect() {
		try {
			if ("SQL".equals(type)) {
				jdbc = DriverManager.getConnection(System.getProperty("dna.jdbc." + name), user, password);
				connected = true;
			} else {
				connected = com.renvetro.dna.server.Service.find(name, instance) != null;
			}
		} catch (SQLException e) {
			logger.error("Can't connect to " + this, e);
		}
	}

	public Object exec(String query) throws Exception {
		if ("SQL".equals(type)) {
			try {
				Statement statement = jdbc().createStatement();
				statement.execute(query);
				return statement;
			} catch (SQLException e) {
				throw lost(e);
			}
		}
		return call(query, new Object[0]);
	}

	public Object exec(String query, Object... args) throws Exception {
		if ("SQL".equals(type)) {
			try {
				PreparedStatement statement = jdbc().prepareStatement(query);
				for (int i = 0; i < args.length; i++) {
					statement.setObject(i + 1, args[i]);
				}
				statement.execute();
				return statement;
			} catch (SQLException e) {
				throw lost(e);
			}
		}
		return call(query, args);
	}

	private java.sql.Connection jdbc() {
		if (!connected) {
			throw new IllegalStateException("Service " + this + " is not connected");
		}
		return jdbc;
	}

	/** A failing query stays a SQLException; a lost connection leaves the service unconnected and fails unchecked. */
	private SQLException lost(SQLException e) throws SQLException {
		if (jdbc.isValid(1)) {
			return e;
		}
		connected = false;
		throw new IllegalStateException("Service " + this + " lost its connection", e);
	}

	private Object call(String function, Object[] args) {
		com.renvetro.dna.server.Service server = com.renvetro.dna.server.Service.find(name, instance);
		if (!connected || server == null) {
			throw new IllegalStateException("Service " + this + " is not running");
		}
		return server.call(function, args);
	}

	@Override
	public String toString() {
		return "Service[" + name + ":" + instance + ", " + type + ", " + reconnectStrategy + ", timeout " + timeout + "]";
	}

	/** The connection of the service. */
	public class Connection {

		public void close() throws SQLException {
			connected = false;
			if (jdbc != null) {
				jdbc.close();
			}
		}
	}
}
