package com.bridalix.survey;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web app in an embedded Jetty 9.4 for the integration tests: the exploded war folder named by
 * the system property webapp.dir (set by failsafe), context path "/", a free port on localhost,
 * the database of WEB-INF/database.properties. Requests keep their cookies (the session).
 */
public final class WebAppServer
{
	private final Server server;
	private final WebAppContext context;

	/** Status code and body of one answer. */
	public static final class Page
	{
		public final int status;
		public final String body;

		Page(int status, String body)
		{
			this.status = status;
			this.body = body;
		}
	}

	private WebAppServer(Server server, WebAppContext context)
	{
		this.server = server;
		this.context = context;
	}

	public static WebAppServer start() throws Exception
	{
		String dir = System.getProperty("webapp.dir");
		if (dir == null)
			throw new IllegalStateException("system property webapp.dir (the exploded war folder) is not set");
		Server server = new Server(new InetSocketAddress("localhost", 0));
		WebAppContext context = new WebAppContext(dir, "/");
		// JSP support: Jasper's initializer scans the tag libraries before the servlets start.
		context.addBean(new ServletContextHandler.Initializer(context, new JettyJasperInitializer()), true);
		context.setThrowUnavailableOnStartupException(true);
		server.setHandler(context);
		server.start();
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
		WebAppServer started = new WebAppServer(server, context);
		started.setAdminSuperUser(true);
		return started;
	}

	public int getPort()
	{
		return ((ServerConnector)server.getConnectors()[0]).getLocalPort();
	}

	public String url(String path)
	{
		return "http://localhost:" + getPort() + path;
	}

	/** The class loader of the web app (its classes and statics, as the running program has them). */
	public ClassLoader getAppClassLoader()
	{
		return context.getClassLoader();
	}

	/**
	 * Defines a class of the test folder anew in a loader whose parent is the web app's: the class
	 * sees the program's classes and statics as the started program has them.
	 */
	public Class<?> defineInApp(Class<?> c) throws Exception
	{
		return new ClassLoader(context.getClassLoader())
		{
			Class<?> define() throws Exception
			{
				try (InputStream in = c.getResourceAsStream("/" + c.getName().replace('.', '/') + ".class"))
				{
					byte[] b = in.readAllBytes();
					return defineClass(c.getName(), b, 0, b.length);
				}
			}
		}.define();
	}

	/** Calls a public static method without arguments of a class as the web app loaded it. */
	public Object callStatic(String className, String methodName) throws Exception
	{
		Class<?> c = Class.forName(className, true, context.getClassLoader());
		return c.getMethod(methodName).invoke(null);
	}

	/** A connection to the database of WEB-INF/database.properties, through the web app's JDBC driver. */
	public Connection db() throws Exception
	{
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(System.getProperty("webapp.dir") + "/WEB-INF/database.properties"))
		{
			p.load(in);
		}
		Driver driver = (Driver)Class.forName(p.getProperty("bridalix.persistence.driver"), true, context.getClassLoader())
			.getDeclaredConstructor().newInstance();
		Properties login = new Properties();
		login.setProperty("user", p.getProperty("bridalix.persistence.user"));
		login.setProperty("password", p.getProperty("bridalix.persistence.password"));
		return driver.connect(p.getProperty("bridalix.persistence.jdbcURL"), login);
	}

	/** Form fields as posted data (a=1&b=2), names and values URL-encoded. */
	public static String encode(Map<String, String> fields) throws Exception
	{
		StringBuilder data = new StringBuilder();
		for (Map.Entry<String, String> e : fields.entrySet())
			data.append(data.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
				.append(URLEncoder.encode(e.getValue(), "UTF-8"));
		return data.toString();
	}

	/** The hidden fields of a survey page as posted data, each followed by '&'. */
	public static String hiddenFields(String body) throws Exception
	{
		StringBuilder form = new StringBuilder();
		Matcher m = Pattern.compile("type=hidden id=\"[^\"]*\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(body);
		while (m.find())
			form.append(m.group(1)).append('=').append(URLEncoder.encode(m.group(2), "UTF-8")).append('&');
		return form.toString();
	}

	public Page get(String path) throws IOException
	{
		return read((HttpURLConnection)new URL(url(path)).openConnection());
	}

	/** Posts a form; formData is already URL-encoded (a=1&b=2). */
	public Page post(String path, String formData) throws IOException
	{
		HttpURLConnection c = (HttpURLConnection)new URL(url(path)).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream out = c.getOutputStream())
		{
			out.write(formData.getBytes(StandardCharsets.UTF_8));
		}
		return read(c);
	}

	private static Page read(HttpURLConnection c) throws IOException
	{
		int status = c.getResponseCode();
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		if (in != null)
		{
			try (InputStream i = in)
			{
				i.transferTo(buf);
			}
		}
		return new Page(status, buf.toString(StandardCharsets.UTF_8));
	}

	/**
	 * With false, the administrator's (user 1's) super-user record (resource type 0, id 0) is set
	 * aside in the store as resource type -1, so that its next login loads a user who is no super
	 * user; with true it is put back (start does so too, after a run that stopped in between).
	 * The program keeps the set-aside record when it rewrites the user's records.
	 */
	public void setAdminSuperUser(boolean superUser) throws Exception
	{
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement(
			"UPDATE OPS_ResourcePermission SET ResourceType = ? WHERE UserId = 1 AND ResourceType = ? AND ResourceId = 0"))
		{
			ps.setInt(1, superUser ? 0 : -1);
			ps.setInt(2, superUser ? -1 : 0);
			ps.executeUpdate();
		}
	}

	public void stop() throws Exception
	{
		server.stop();
	}
}
