/*
 * Runs whole bulk jobs end to end. setUp starts the SubscriptionPlatform HTTP server on a free
 * port, applies schema.sql, and registers two paid walls: one pointing at that server and one at a
 * second free port where nothing is started. Each test calls runJob, which inserts a READY job and
 * its list_<id> table, fires SubUnsubScheduler once, and polls until the job is COMPLETED with
 * every list row PROCESSED. The test then reads the job_<id> table that the scheduler fills. All
 * helpers share the one static connection, opened in setUp and closed in tearDown.
 */
package com.miberio.magri.bsu.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.agiserver.helper.DBHelper;
import com.agiserver.helper.common.ConfigurationLoader;
import com.miberio.magri.bsu.common.DBConnectionManager;
import com.miberio.magri.bsu.common.Helper;
import com.miberio.magri.bsu.constants.DatabaseConstants;

import java.net.ServerSocket;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import platform.SubscriptionPlatform;

/**
 * Runs bulk jobs through SubUnsubScheduler against the MariaDB test database and the platform
 * stand-in.
 */
public class SubUnsubSchedulerTest {

	private static final int PLATFORM_WALL = 901;
	private static final int UNREACHABLE_WALL = 902;
	/**
	 * The server adds this price per subscription, so one subscription leaves a total charged of
	 * 2.5.
	 */
	private static final String PRICE = "2.5";
	private static Connection conn;
	private static String platformUrl;

	@BeforeClass
	public static void setUp() throws Exception {
		int platformPort = freePort();
		SubscriptionPlatform.main(new String[] {String.valueOf(platformPort), PRICE});
		platformUrl = "http://localhost:" + platformPort;
		String unreachableUrl = "http://localhost:" + freePort();

		conn = DBConnectionManager.getInstance().getConnection();
		// The script is split on every semicolon, so no statement may hold a ';' inside a string
		// or body. Blank pieces, such as the one after the final ';', are skipped.
		try (Scanner schema = new Scanner(SubUnsubSchedulerTest.class.getResourceAsStream("/schema.sql")).useDelimiter(";")) {
			while (schema.hasNext()) {
				String statement = schema.next().trim();
				if (!statement.isEmpty())
					dml(statement);
			}
		}
		// REPLACE overwrites a row that has the same primary or unique key instead of failing on
		// it. The test answers only make sense if the scheduler puts the number where #cellno#
		// stands.
		dml("REPLACE INTO services (paid_wall_id, sub_url, unsub_url) VALUES (?, ?, ?), (?, ?, ?)",
				PLATFORM_WALL, platformUrl + "/sub?cellno=#cellno#", platformUrl + "/unsub?cellno=#cellno#",
				UNREACHABLE_WALL, unreachableUrl + "/sub?cellno=#cellno#", unreachableUrl + "/unsub?cellno=#cellno#");
	}

	@AfterClass
	public static void tearDown() {
		Helper.closeConnection(conn);
	}

	@Test
	public void subJobSavesEachAnswerAndCompletes() throws Exception {
		// 923001000001 and 923001000002 are subscribed with code 100, while 12ab is rejected
		// because it is not all digits.
		int id = runJob(DatabaseConstants.BULK_SUB_UNSUB_JOB_ACTION_SUB, PLATFORM_WALL, "923001000001", "923001000002", "12ab");

		Map<String, Map<String, Object>> rows = jobRows(id);
		assertEquals(3, rows.size());
		assertEquals(100, rows.get("923001000001").get("response_code"));
		assertEquals("Subscribed", rows.get("923001000002").get("response_desc"));
		// Only checks that 12ab's code is not 100; its stored description must be the server's
		// message.
		assertNotEquals(100, rows.get("12ab").get("response_code"));
		assertEquals("Invalid cellno", rows.get("12ab").get("response_desc"));
		assertJob(id, 3);

		// The job's request threads end once it has run its last pass.
		for (int wait = 0; wait < 100 && requestThreadsAlive(); wait++)
			Thread.sleep(100);
		// The loop above waits up to about ten seconds, 100 passes of 100 ms, for the request
		// threads to exit.
		assertFalse(requestThreadsAlive());
	}

	@Test
	public void unsubJobTellsSubscribedUnknownAndInvalidApart() throws Exception {
		// Subscribes this number directly first, so the unsub job finds it active and gets back
		// sub_dt and the charged amount.
		assertNotNull(Helper.makeWebServiceRequest(platformUrl + "/sub?cellno=923002000001"));

		int id = runJob(DatabaseConstants.BULK_SUB_UNSUB_JOB_ACTION_UNSUB, PLATFORM_WALL, "923002000001", "923002000002", "12ab");

		Map<String, Map<String, Object>> rows = jobRows(id);
		Map<String, Object> subscribed = rows.get("923002000001");
		// The server's IS_UN_SUB "Y" must become SUCCESSFUL. Its "N" for a number it never held
		// must become NOT_ACTIVE_SUBSCRIBER, and its 400 answer for 12ab must become UNSUCCESSFUL.
		assertEquals(DatabaseConstants.JOB_ID_STATUS_SUCCESSFUL, subscribed.get("unsub_status"));
		assertNotNull(subscribed.get("sub_dt"));
		// Double.valueOf never equals a BigDecimal, so the column must come back as a Double
		// holding the one charge of 2.5.
		assertEquals(Double.valueOf(PRICE), subscribed.get("total_charged_amount"));
		assertEquals(DatabaseConstants.JOB_ID_STATUS_NOT_ACTIVE_SUBSCRIBER, rows.get("923002000002").get("unsub_status"));
		assertEquals(DatabaseConstants.JOB_ID_STATUS_UNSUCCESSFUL, rows.get("12ab").get("unsub_status"));
	}

	@Test
	public void unreachableApiIsSavedAs404AndTheNumberProcessed() throws Exception {
		int id = runJob(DatabaseConstants.BULK_SUB_UNSUB_JOB_ACTION_SUB, UNREACHABLE_WALL, "923003000001");

		// Nothing listens on this wall's port, so the request fails. The scheduler must still
		// store 404, mark the number processed and complete the job.
		assertEquals(404, jobRows(id).get("923003000001").get("response_code"));
		assertJob(id, 1);
	}

	@Test
	public void jobOverSeveralChunksCompletes() throws Exception {
		// For example, TPS 10 and multiplier 5 give a chunk of 50, so 75 numbers are used: one
		// full chunk plus a partial one.
		int chunk = Integer.parseInt(ConfigurationLoader.getProperty("TPS")) * Integer.parseInt(ConfigurationLoader.getProperty("QUEUE_CAP_MULTIPLIER"));
		String[] cellnos = new String[chunk + chunk / 2];
		// Consecutive numbers from 923004000000 keep every cellno unique, so jobRows, which is
		// keyed by cellno, counts each row.
		for (int i = 0; i < cellnos.length; i++)
			cellnos[i] = String.valueOf(923004000000L + i);

		int id = runJob(DatabaseConstants.BULK_SUB_UNSUB_JOB_ACTION_SUB, PLATFORM_WALL, cellnos);

		assertEquals(cellnos.length, jobRows(id).size());
		assertJob(id, cellnos.length);
	}

	/**
	 * Adds a READY job with its list, runs the scheduler once and waits until every number is
	 * processed and the job completed.
	 */
	private static int runJob(Integer action, int paidWallId, String... cellnos) throws Exception {
		// max_ptr is set to the list size, and assertJob later expects last_ptr to reach it.
		dml("INSERT INTO bulk_sub_unsub_job (title, status, action, file_name, max_ptr, generated_by, paid_wall_id) VALUES (?, ?, ?, ?, ?, ?, ?)",
				"test job", DatabaseConstants.BULK_SUB_UNSUB_JOB_STATUS_READY, action, "test.csv", cellnos.length, "test", paidWallId);
		// LAST_INSERT_ID is kept per connection, so it returns this insert's id because every
		// helper uses the same conn.
		int id = ((Number) query("SELECT LAST_INSERT_ID() AS id").get(0).get("id")).intValue();
		// Removes any list_<id> left over with this id, so CREATE TABLE cannot fail on an existing
		// table.
		dml("DROP TABLE IF EXISTS list_" + id);
		// Every row starts with status -100, and the wait below ends only when no row differs from
		// LIST_ID_STATUS_PROCESSED.
		dml("CREATE TABLE list_" + id + " (id INT AUTO_INCREMENT PRIMARY KEY, cellno VARCHAR(20), status INT NOT NULL DEFAULT -100)");
		for (String cellno : cellnos)
			dml("INSERT INTO list_" + id + " (cellno) VALUES (?)", cellno);

		// The job's work may continue after execute returns, so the loop below polls the database.
		new SubUnsubScheduler().execute(null);

		// Polls up to 300 times, 100 ms apart, about 30 seconds in all.
		for (int wait = 0; wait < 300; wait++) {
			Object status = query("SELECT status FROM bulk_sub_unsub_job WHERE id = ?", id).get(0).get("status");
			Object pending = query("SELECT COUNT(*) AS n FROM list_" + id + " WHERE status <> ?", DatabaseConstants.LIST_ID_STATUS_PROCESSED).get(0).get("n");
			if (DatabaseConstants.BULK_SUB_UNSUB_JOB_STATUS_COMPLETED.equals(status) && ((Number) pending).intValue() == 0)
				return id;
			Thread.sleep(100);
		}
		// fail throws, so the return below only satisfies the compiler.
		fail("job " + id + " did not complete");
		return id;
	}

	private static void assertJob(int id, int maxPtr) throws Exception {
		Map<String, Object> job = query("SELECT status, last_ptr FROM bulk_sub_unsub_job WHERE id = ?", id).get(0);
		assertEquals(DatabaseConstants.BULK_SUB_UNSUB_JOB_STATUS_COMPLETED, job.get("status"));
		// The int is boxed to Integer, and Integer never equals a Long, so last_ptr must be read
		// back as an Integer.
		assertEquals(maxPtr, job.get("last_ptr"));
	}

	/**
	 * Scans every live thread in the JVM, so request threads of any job count, not only the
	 * current one's.
	 */
	private static boolean requestThreadsAlive() {
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("STP-J"));
	}

	/**
	 * Rows are keyed by the cellno text, so a number repeated in one job would collapse into a
	 * single entry.
	 */
	private static Map<String, Map<String, Object>> jobRows(int id) throws Exception {
		Map<String, Map<String, Object>> rows = new HashMap<String, Map<String, Object>>();
		for (Map<String, Object> row : query("SELECT * FROM job_" + id))
			rows.put(row.get("cellno").toString(), row);
		return rows;
	}

	private static List<Map<String, Object>> query(String sql, Object... params) throws Exception {
		return DBHelper.getInstance().query(sql, conn, params);
	}

	private static void dml(String sql, Object... params) throws Exception {
		DBHelper.getInstance().executeDml(sql, conn, params);
	}

	/**
	 * Binding port 0 lets the OS choose a free port, and the socket is closed on return so the
	 * caller can bind that port.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
