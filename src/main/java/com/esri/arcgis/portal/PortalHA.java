/*
 * Command-line tool that turns a Portal machine into the primary of a high-availability site, or
 * joins it to an existing site, and can also show or delete that site's shared configuration. main
 * parses the options, prompts for any missing values, checks the shared folder and URLs, and hands
 * off to updateHAConfig. updateHAConfig runs loadHAConfigProperties, configureIndexService,
 * configureDatabase, storeMonitoringConfig, updateJdbcUrl and the Portal admin updates, in that
 * order. Two files in the shared site folder carry the site state between machines. One is read
 * through HAProperties and holds URLs, credentials, keys and host names; the other, the node file,
 * lists the primary and standby hosts. The static localHost name and the instance fields set by
 * the constructor and loadHAConfigProperties are read by the later steps, so those two must run
 * first.
 */
package com.esri.arcgis.portal;

import com.esri.arcgis.discovery.admin.security.util.Util;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.AdminLogCode;
import com.esri.arcgis.portal.admin.AdminProperties;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.SiteNotInitializedException;
import com.esri.arcgis.portal.admin.core.security.TokenConfig;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreConnection;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.system.ServerDirectory;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.arcgis.portal.admin.core.system.WebAdaptorConfig;
import com.esri.arcgis.portal.util.Cryptographer;
import com.esri.arcgis.portal.util.EnhancedProperties;
import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.portal.util.IPUtil;
import com.esri.arcgis.portal.util.KeyGen;
import com.esri.arcgis.portal.util.OSUtil;
import com.esri.arcgis.portal.util.PathFinder;
import com.esri.arcgis.portal.util.PostgresUtil;
import com.esri.arcgis.portal.util.ProcessUtil;
import com.esri.arcgis.portal.util.StreamUtil;
import com.esri.arcgis.portal.util.TemplateEditor;
import com.esri.arcgis.portal.util.TomcatUtil;
import com.esri.arcgis.portal.util.XMLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.xml.xpath.XPathConstants;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Options;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.routines.UrlValidator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class builds an ArcGIS Portal High-Availability (PortalHA) site. It
 * configures database replication between the machines of the site and lets
 * them share one content items folder.
 */
public class PortalHA {
	/**
	 * Name of the Portal configuration properties file under PathFinder.getConfigDir(). The
	 * constructor and updateHAConfig read directories and ports from it, and the constructor backs
	 * it up once.
	 */
	private static final String configFileName = decode("");

	/**
	 * Web application properties file that configureWebAppProperties backs up once and then
	 * rewrites with this machine's host and the site host lists.
	 */
	private static final String webAppFileName = decode("");

	/**
	 * Web descriptor that configureWebXml backs up once, then replaces from a template on Windows
	 * or edits in place elsewhere.
	 */
	private static final String webXmlName = decode("");

	/**
	 * Required key in the config file for the data directory; the primary, database and
	 * replication defaults below are all built under that directory.
	 */
	private static final String dataDirKey = decode("");

	/**
	 * Optional key for the database directory; when it is absent, the constructor uses dataDir
	 * joined with databaseDirName.
	 */
	private static final String databaseDirKey = decode("");

	/**
	 * Optional key for the primary directory, falling back to dataDir plus primaryDirName. The
	 * resolved path is also the shared folder that the status and delete commands validate.
	 */
	private static final String primaryDirKey = decode("");

	/**
	 * Optional key for the replication directory, with dataDir plus replicationDirName as the
	 * fallback.
	 */
	private static final String replicationDirKey = decode("");

	private static final String databaseDirName = decode("");

	private static final String primaryDirName = decode("");

	private static final String replicationDirName = decode("");

	/**
	 * Subfolder that must exist inside the shared folder; validateSharedFolder rejects a shared
	 * folder without it, and the site configuration folder is built beneath it.
	 */
	private static final String contentItemsDirName = decode("");

	/**
	 * File name of the second copy of the config store connection that updateJdbcUrl writes into
	 * the database directory.
	 */
	private static final String connectionFileName = decode("");

	/**
	 * Port used to check the local PostgreSQL server and the primary's database, and to wait for
	 * the database after it restarts in configureDatabase; stopping and backing up the database
	 * use the port read from AdminProperties instead.
	 */
	private static final int dbPort = 7654;

	/**
	 * Fallbacks used by getHttpPort and getHttpsPort when the config file lacks a port or holds an
	 * empty one.
	 */
	private static final int defaultHttpPort = 80;

	private static final int defaultHttpsPort = 443;

	/**
	 * Pieces of the folder under the Portal home that keeps backups of edited files and holds the
	 * generated join script. The backup path is home, suffix, separator, homeSubdir, two
	 * separators and backupSubdir; homeSubdir also names the template subfolder.
	 */
	private static final String portalHomeSuffix = decode("");

	private static final String homeSubdir = decode("");

	private static final String backupSubdir = decode("");

	/**
	 * The constructor backs up the config file only when it holds both this key and
	 * authKeyProperty.
	 */
	private static final String tokenKeyProperty = decode("");

	private static final String httpPortKey = decode("");

	private static final String httpsPortKey = decode("");

	private static final String authKeyProperty = decode("");

	/**
	 * Key of the private Portal URL; it is used both in the site properties file and in the JSON
	 * passed to updateSystemProperties.
	 */
	private static final String privatePortalUrlKey = decode("");

	private static final String spareKey = decode("");

	/**
	 * Base name of the join script that configureDatabase writes and runs;
	 * PathFinder.addScriptExtension adds the platform extension when the script is started.
	 */
	private static final String scriptBaseName = decode("");

	/**
	 * Mode markers. main assigns only these constants to mode and nodeMode, so its == tests
	 * compare the same references.
	 */
	private static final String createMode = decode("");

	private static final String joinMode = decode("");

	private static final String statusMode = decode("");

	private static final String deleteMode = decode("");

	/**
	 * Table of messages, property keys, file names and SQL fragments, filled once in the static
	 * block. Code reads it by index, so the order of its entries is fixed.
	 */
	private static final String[] strings;

	static {
		// All 206 entries pass through decode at class load; index 205, the highest one used, is
		// the last slot.
		String[] table = new String[206];
		for (int index = 0; index < table.length; index++) {
			table[index] = decode("");
		}
		strings = table;
	}

	/**
	 * Single instance used to encrypt and decrypt the database password, the keystore password and
	 * the index key.
	 */
	private static final Cryptographer cryptographer = new Cryptographer();

	/**
	 * Writes only to the file handler that main attaches; main switches the root logger off.
	 */
	private static Logger logger = Logger.getLogger(PortalHA.class.getName());

	private static FileHandler fileHandler = null;

	/**
	 * Fully qualified local host name in lower case. It is set at the start of main, or lazily by
	 * validateOtherMachines, and most host comparisons and list edits in this class use it.
	 */
	private static String localHost = null;

	/**
	 * Connection settings copied from the config store connection by the constructor.
	 * openConfigConnection connects with them, and validateJoinCredentials compares the user and
	 * password with the site's.
	 */
	private String dbUrl = null;

	private String driverClass = null;

	private String dbUser = null;

	private String dbPassword = null;

	/**
	 * Config store connection; updateJdbcUrl replaces its JDBC URL and writes it back to disk.
	 */
	private ConfigStoreConnection configConnection = null;

	/**
	 * Directories resolved by the constructor from the config file; only dataDir must be present
	 * there.
	 */
	private String dataDir = null;

	private String databaseDir = null;

	private String replicationDir = null;

	private String primaryDir = null;

	/**
	 * Load balancer host, IP and URL, set by loadHAConfigProperties and passed to editWebAdaptor
	 * by updateHAConfig.
	 */
	private String lbHost = null;

	private String lbIp = null;

	private String lbUrl = null;

	/**
	 * JSON copies of the web adaptor and token configuration. Create mode reads them from the
	 * config store, join mode reads them from the site properties file, and updateHAConfig applies
	 * them only in join mode.
	 */
	private String webAdaptorConfigJson = null;

	private String tokenConfigJson = null;

	// Decodes an entry of the string table.
	private static String decode(String encoded) {
		// Each character is XORed with one of five masks chosen by its index modulo 5, so the
		// pattern repeats every five characters and applying it twice restores the input. The
		// result is interned, so equal decoded strings share one instance.
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 5) {
			case 0:
				mask = 80;
				break;
			case 1:
				mask = 102;
				break;
			case 2:
				mask = 116;
				break;
			case 3:
				mask = 112;
				break;
			default:
				mask = 52;
				break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		return new String(chars).intern();
	}

	/**
	 * This is the program start with main() method.
	 * 
	 * @param args
	 *            user input parameters.
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		// Snapshot of the shared counter in SiteCreationException; most labelled blocks below are
		// left early with break only when this snapshot is zero.
		int creationCount = SiteCreationException.creationCount;
		// ArcGIS settings
		String sharedFolder = "";
		String loadBalancerUrl = "";
		String otherMachines = "";
		String privateURL = "";
		String mode = null;
		String nodeMode = null;
		boolean hasOption = false;
		boolean isContinue = true;
		// Turns off the root logger so library logging stays off the console; this class logs
		// through its own file handler instead.
		Logger.getLogger("").setLevel(Level.OFF);

		// Create log file
		fileHandler = new FileHandler(PortalHA.class.getName()
				+ PortalHA.strings[168], true);
		// The handler was opened with append set to true, so each run adds to the same log file,
		// whose name starts with the class name.
		logger.addHandler(fileHandler);
		logger.setLevel(Level.ALL);
		// With parent handlers disabled, records go only to the file and not to the console.
		logger.setUseParentHandlers(false);
		SimpleFormatter formatter = new SimpleFormatter();
		fileHandler.setFormatter(formatter);

		// Set local host
		localHost = IPUtil.getFQLocalHost().toLowerCase();
		// Set options
		CommandLineParser parser = new GnuParser();
		// Options are registered with names and descriptions from the string table. Several have
		// no short name, and only the shared folder, load balancer URL, private URL and
		// other-machines options take an argument.
		Options optionCtrl = new Options();

		optionCtrl.addOption("", PortalHA.strings[166], false,
				PortalHA.strings[165]);
		optionCtrl.addOption("", PortalHA.strings[152], false,
				PortalHA.strings[153]);
		optionCtrl.addOption(PortalHA.strings[150], PortalHA.primaryDirName,
				true, PortalHA.strings[148]);
		optionCtrl.addOption(PortalHA.strings[164], PortalHA.strings[154], true,
				PortalHA.strings[170]);
		optionCtrl.addOption(PortalHA.strings[171], PortalHA.strings[155], true,
				PortalHA.strings[158]);
		optionCtrl.addOption(PortalHA.strings[167], PortalHA.strings[156], true,
				PortalHA.strings[172]);
		optionCtrl.addOption("", PortalHA.strings[160], false,
				PortalHA.strings[157]);
		optionCtrl.addOption("", PortalHA.strings[149], false,
				PortalHA.strings[159]);
		optionCtrl.addOption("", PortalHA.strings[163], false,
				PortalHA.strings[162]);
		try {
			// Parsing runs before the argument count check. A malformed option therefore reaches
			// the catch block and prints the parser's message instead of the usage text.
			CommandLine line = parser.parse(optionCtrl, args);

			// Print usage when no parameters are given.
			if (args.length < 1) {
				PortalHA.printUsage();
				return;
			}

			// One Scanner over System.in serves every prompt. Closing it also closes System.in, so
			// each exit path closes it only after its last read.
			Scanner scanner = new Scanner(System.in);
			// Check mode
			if (line.hasOption("")) {
				mode = PortalHA.createMode;
			}
			// Create and join exclude each other: join given together with create prints the usage
			// text and returns.
			checkJoin: if (line.hasOption("")) {
				if (mode == null) {
					mode = PortalHA.joinMode;
					if (creationCount == 0) {
						break checkJoin;
					}
				}
				if (mode == PortalHA.createMode) {
					PortalHA.showInvalidParameter(args);
					scanner.close();
					return;
				}
			}

			// Check shared folder
			if (line.hasOption(PortalHA.strings[150])) {
				// The shared folder is accepted with either mode, but given without a mode it is
				// rejected.
				if (mode == null) {
					PortalHA.showInvalidParameter(args);
					scanner.close();
					return;
				}
				hasOption = true;
				sharedFolder = line
						.getOptionValue(PortalHA.strings[150]);

				if (creationCount != 0) {
					PortalHA.showInvalidParameter(args);
					scanner.close();
					return;
				}
			}

			// Check load balancer url
			if (line.hasOption(PortalHA.strings[164])) {
				// The load balancer URL, private URL and other-machine names may only come with
				// create; join reads them from the site properties instead.
				if (mode != PortalHA.createMode) {
					PortalHA.showInvalidParameter(args);
					scanner.close();
					return;
				}
				hasOption = true;
				loadBalancerUrl = line.getOptionValue(PortalHA.strings[164]);

				if (creationCount != 0) {
					PortalHA.showInvalidParameter(args);
					scanner.close();
					return;
				}
			}

			// Check private URL
			if (line.hasOption(PortalHA.strings[171])) {
				if (mode != PortalHA.createMode) {
					PortalHA.showInvalidParameter(args);
					scanner.close();
					return;
				}
				hasOption = true;
				privateURL = line.getOptionValue(PortalHA.strings[171]);

				if (creationCount != 0) {
					PortalHA.showInvalidParameter(args);
					scanner.close();
					return;
				}
			}

			// Check other machines name
			if (line.hasOption(PortalHA.strings[167])) {
				if (mode != PortalHA.createMode) {
					PortalHA.showInvalidParameter(args);
					scanner.close();
					return;
				}
				hasOption = true;
				otherMachines = line.getOptionValue(PortalHA.strings[167]);

				if (creationCount != 0) {
					PortalHA.showInvalidParameter(args);
					scanner.close();
					return;
				}
			}

			// Check status
			if (line.hasOption("")) {
				// Status stands alone: combining it with any mode or value option is invalid.
				if (mode != null || hasOption) {
					PortalHA.showInvalidParameter(args);
					scanner.close();
					return;
				}
				nodeMode = PortalHA.statusMode;
			}

			// Check delete
			if (line.hasOption("")) {
				// Delete also stands alone and cannot be combined with status.
				if (mode != null || hasOption || nodeMode != null) {
					PortalHA.showInvalidParameter(args);
					scanner.close();
					return;
				}
				nodeMode = PortalHA.deleteMode;

				if (creationCount != 0) {
					PortalHA.showInvalidParameter(args);
					scanner.close();
					return;
				}
			}

			// Check help
			if (line.hasOption("")) {
				// Help prints the usage text only when nothing else was given; combined with any
				// other option it is reported as invalid.
				if (mode == null && !hasOption && nodeMode == null) {
					PortalHA.printUsage();
					if (creationCount != 0) {
						PortalHA.showInvalidParameter(args);
					}
				} else {
					PortalHA.showInvalidParameter(args);
				}
				scanner.close();
				return;
			}

			// Create or Join site start here
			if (mode != null && nodeMode == null) {
				// Create or join path. nodeMode is always null here, because status and delete
				// were already rejected when a mode was set.
				String contentFolder = "";
				siteDialog: {
					// Start site creation dialog
					if (mode == PortalHA.createMode) {
						System.out.println(Messages.INIT_CREATE_SITE
								.getMessage(PortalHA.localHost));
						System.out.println(Messages.INIT_CREATE_SITE_NOTE
								.getMessage());
						System.out.println();

						// Check shared content items folder
						if (sharedFolder.equalsIgnoreCase("")) {
							// A missing value is prompted for. A value given on the command line
							// is still shown by promptValue and may be replaced.
							sharedFolder = PortalHA.promptValue(scanner,
									sharedFolder,
									Messages.INPUT_SHARED_CONTENT_FOLDER
											.getMessage());
						}
						// Each value is validated right after it is obtained, so a bad folder or
						// URL stops the run before the next prompt.
						validateSharedFolder(sharedFolder);

						// Check load balancer URL
						if (loadBalancerUrl.equalsIgnoreCase("")) {
							loadBalancerUrl = PortalHA.promptValue(scanner,
									loadBalancerUrl,
									Messages.INPUT_LOADBALANCER_URL.getMessage());
						}
						// Each URL must be well formed for the allowed schemes and must answer a
						// live request; either failure throws and ends main through the catch
						// block.
						validateUrl(loadBalancerUrl, Messages.INVALID_LOADBALANCER_URL
								.getMessage(loadBalancerUrl), Messages.LOADBALANCER_URL_NOT_REARCHABLE
								.getMessage(loadBalancerUrl));
						if (privateURL.equalsIgnoreCase("")) {
							privateURL = PortalHA.promptValue(scanner, privateURL,
									Messages.INPUT_PRIVATE_PORTAL_URL.getMessage());
						}
						validateUrl(privateURL, Messages.INVALID_PRIVATE_PORTAL_URL
								.getMessage(privateURL), Messages.PRIVATE_PORTAL_URL_NOT_REARCHABLE
								.getMessage(privateURL));

						// Check other machine names
						if (otherMachines.equalsIgnoreCase("")) {
							otherMachines = PortalHA.promptValue(
									scanner,
									otherMachines,
									Messages.INPUT_OTHER_MACHINES_NAMES
											.getMessage());
						}
						// For create, the local host must not appear among the other machines.
						validateOtherMachines(otherMachines, mode);

						// Site configuration folder: the shared folder, then contentItemsDirName,
						// then strings[169]. The same path is rebuilt for join and passed to
						// updateHAConfig.
						contentFolder = sharedFolder
								+ File.separator
								+ PortalHA.contentItemsDirName
								+ File.separator
								+ PortalHA.strings[169];
						String nodeConfigfile = contentFolder + File.separator
								+ PortalHA.strings[30];
						// An existing site stops create with exit code -1 in two cases: when this
						// machine is the recorded primary and HA is already enabled, and when
						// another machine is the primary. A site whose recorded primary is this
						// machine, with HA not yet enabled, goes on.
						if (isSiteConfigured(contentFolder)) {
							PropertiesConfiguration contentProperties = new PropertiesConfiguration(
									new File(nodeConfigfile));
							String configHostName = contentProperties
									.getString(PortalHA.strings[13]);
							if (IPUtil
									.isHostIdentical(configHostName, PortalHA.localHost)) {
								if (isHaEnabled()) {
									System.out
											.println(Messages.CREATE_SITE_ALREADY_EXISTS_STATUS
													.getMessage());
									System.exit(-1);
									if (creationCount != 0) {
										System.out
												.println(Messages.CREATE_SITE_ALREADY_EXISTS_JOIN
														.getMessage(PortalHA.localHost));
										System.exit(-1);
									}
								}
							} else {
								System.out
										.println(Messages.CREATE_SITE_ALREADY_EXISTS_JOIN
												.getMessage(PortalHA.localHost));
								System.exit(-1);
							}
						}
						if (creationCount == 0) {
							break siteDialog;
						}
					}
					// Start site joining dialog
					if (mode == PortalHA.joinMode) {
						System.out.println(Messages.INIT_JOIN_SITE
								.getMessage(PortalHA.localHost));
						System.out.println();

						// Check shared content items folder
						if (sharedFolder.equalsIgnoreCase("")) {
							sharedFolder = PortalHA.promptValue(scanner,
									sharedFolder,
									Messages.INPUT_SHARED_CONTENT_FOLDER
											.getMessage());
						}
						validateSharedFolder(sharedFolder);

						contentFolder = sharedFolder
								+ File.separator
								+ PortalHA.contentItemsDirName
								+ File.separator
								+ PortalHA.strings[169];
						// Join needs an existing site. Its load balancer and private URLs come
						// from the site properties and are validated again from this machine.
						if (isSiteConfigured(contentFolder)) {
							HAProperties
									.setHaconfig(contentFolder + File.separator
											+ PortalHA.strings[39]);
							loadBalancerUrl = HAProperties
									.getProperty(PortalHA.strings[37]);
							validateUrl(loadBalancerUrl, Messages.INVALID_LOADBALANCER_URL
									.getMessage(loadBalancerUrl), Messages.LOADBALANCER_URL_NOT_REARCHABLE
									.getMessage(loadBalancerUrl));
							privateURL = HAProperties
									.getProperty(PortalHA.privatePortalUrlKey);
							validateUrl(privateURL, Messages.INVALID_PRIVATE_PORTAL_URL
									.getMessage(privateURL), Messages.PRIVATE_PORTAL_URL_NOT_REARCHABLE
									.getMessage(privateURL));
							// The other machines shown for confirmation are the site's primary
							// plus its node list, normalised, with this machine removed.
							String haNodeName = HAProperties
									.getProperty(PortalHA.strings[15]);
							String haHostName = HAProperties
									.getProperty(PortalHA.strings[13]);
							String nodehost;
							nodeList: {
								// An empty node list leaves only the primary host.
								if (haNodeName.isEmpty()) {
									nodehost = haHostName;
									if (creationCount == 0) {
										break nodeList;
									}
								}
								nodehost = haHostName + "" + haNodeName;
							}
							otherMachines = removeLocalHost(PortalHA.localHost,
									nodehost);
							if (creationCount != 0) {
								scanner.close();
								System.out.println(Messages.SITE_NOT_EXISTS
										.getMessage());
								System.exit(-1);
							}
						} else {
							scanner.close();
							System.out.println(Messages.SITE_NOT_EXISTS
									.getMessage());
							System.exit(-1);
						}
					}
				}

				// Start confirm dialog
				System.out.println();
				System.out.println(Messages.SHARED_CONTENT_FOLDER.getMessage()
						+ PortalHA.strings[151] + sharedFolder);
				System.out.println(Messages.LOADBALANCER_URL.getMessage()
						+ PortalHA.strings[161] + loadBalancerUrl);
				System.out.println(Messages.PRIVATE_PORTAL_URL.getMessage()
						+ PortalHA.strings[161] + privateURL);
				System.out.println(Messages.OTHER_MACHINES_NAMES.getMessage()
						+ PortalHA.strings[151] + otherMachines);
				System.out.println();
				System.out.println(Messages.IF_CONTINUE.getMessage());
				// Only the accepted answers continue. Any other answer prints the exit message and
				// ends the process with status 0.
				String isContinueYes = scanner.nextLine();
				confirm: {
					if (isContinueYes.equalsIgnoreCase("")
							|| isContinueYes.equalsIgnoreCase(PortalHA.strings[2])
							|| isContinueYes.equalsIgnoreCase("")) {
						isContinue = true;
						if (creationCount == 0) {
							break confirm;
						}
					}
					isContinue = false;
					scanner.close();
					System.out.println(Messages.EXIT_PORTALHA.getMessage());
					System.exit(0);
				}
				scanner.close();
				if (isContinue) {
					// Start PortalHA site update
					System.out.println(Messages.START_PORTALHA.getMessage());
					PortalHA portalHA = new PortalHA();
					// Repeats the empty-folder guard, because updateHAConfig builds every path
					// from this folder.
					if (sharedFolder.isEmpty()) {
						throw new PortalHAException(
								Messages.SHARED_CONTENT_FOLDER_EMPTY
										.getMessage());
					}
					// The last argument is the same site configuration folder computed in the
					// dialog above.
					portalHA.updateHAConfig(
							mode,
							sharedFolder,
							loadBalancerUrl,
							privateURL,
							otherMachines,
							sharedFolder + File.separator
									+ PortalHA.contentItemsDirName
									+ File.separator + PortalHA.strings[169]);
					System.out.println(Messages.STOP_PORTALHA.getMessage());
					System.out.println(Messages.FINISH_SUCCESS_PORTALHA
							.getMessage());
					// Success also ends the process with status 0; updateHAConfig has already
					// stopped the web server.
					System.exit(0);
				}
				if (creationCount == 0) {
					return;
				}
			}
			// Status and delete need a JDBC URL that names several servers. They use the
			// configured primary directory as the shared folder, so they only work on a machine
			// where HA was set up.
			if (nodeMode != null && mode == null && !hasOption) {
				if (!isHaEnabled()) {
					scanner.close();
					System.out.println(Messages.HA_NOT_CONFIGURED
							.getMessage(PortalHA.localHost));
					System.exit(-1);
				}
				PortalHA portalHA = new PortalHA();
				String itemsFolder = portalHA.primaryDir;
				validateSharedFolder(itemsFolder);

				String configFolder = itemsFolder + File.separator
						+ PortalHA.contentItemsDirName + File.separator
						+ PortalHA.strings[169];

				String contenHAFile = configFolder + File.separator
						+ PortalHA.strings[39];
				File contenHAFileDir = new File(contenHAFile);

				String haPropertiesFile = configFolder + File.separator
						+ PortalHA.strings[30];
				File haPropertiesFileDir = new File(haPropertiesFile);

				nodeAction: {
					if (nodeMode == PortalHA.statusMode) {
						scanner.close();
						if (isSiteConfigured(configFolder)) {
							portalHA.showHAStatus(contenHAFileDir,
									haPropertiesFileDir);
							if (creationCount == 0) {
								break nodeAction;
							}
						}
						System.out.println(Messages.SITE_NOT_EXISTS
								.getMessage(PortalHA.localHost));
						System.exit(-1);
						if (creationCount == 0) {
							break nodeAction;
						}
					}

					if (nodeMode == PortalHA.deleteMode) {
						System.out.println(Messages.DELETE_SITE.getMessage());
						System.out.println(Messages.IF_CONTINUE_YES_NO.getMessage());
						String isDeleteYes = scanner.nextLine();
						// Deletion proceeds only on an accepted answer. It removes just the two
						// site files, and the deleted message prints only when neither file exists
						// afterwards.
						if (isDeleteYes.equalsIgnoreCase("")
								|| isDeleteYes
										.equalsIgnoreCase(PortalHA.strings[2])) {
							portalHA.deleteHASite(contenHAFileDir,
									haPropertiesFileDir);
							if (creationCount != 0) {
								scanner.close();
								System.out.println(Messages.EXIT_PORTALHA.getMessage());
								System.exit(0);
							}
						} else {
							scanner.close();
							System.out.println(Messages.EXIT_PORTALHA.getMessage());
							System.exit(0);
						}

						if (!contenHAFileDir.exists() && !haPropertiesFileDir.exists()) {
							System.out.println(Messages.SITE_DELETED.getMessage());
						}
					}
				}
				scanner.close();
				if (creationCount == 0) {
					return;
				}
			}
			PortalHA.showInvalidParameter(args);
			scanner.close();
			return;
		} catch (Exception ex) {
			// Any exception, including a validation failure, prints its localized message and ends
			// the process with status -1.
			System.out.println(ex.getLocalizedMessage());
			System.exit(-1);
			return;
		}
	}

	/**
	 * Loads the database settings from the config store connection and resolves the data, primary,
	 * database and replication directories from the Portal config file. A failure to get the
	 * connection is swallowed and leaves the field null, which then becomes
	 * SiteNotInitializedException.
	 */
	public PortalHA() throws Exception {
		try {
			this.configConnection = ConfigStoreFactory
					.getConfigStoreConnection();
		} catch (Exception e) {
		}
		if (this.configConnection == null) {
			throw new SiteNotInitializedException(
					AdminLogCode.SITE_NOT_INITIALIZED);
		}
		this.dbUrl = this.configConnection.getString(PortalHA.strings[94]);
		this.driverClass = this.configConnection.getString(PortalHA.strings[147]);
		this.dbUser = this.configConnection.getString(PortalHA.strings[7]);
		this.dbPassword = this.configConnection.getString(PortalHA.strings[9]);

		String configFile = PathFinder.getConfigDir() + File.separator
				+ PortalHA.configFileName;

		// The config file is backed up once, and only when it holds both the auth and token keys;
		// an existing backup is never overwritten.
		PropertiesConfiguration config = new PropertiesConfiguration(configFile);
		if (config.containsKey(PortalHA.authKeyProperty)
				&& config.containsKey(PortalHA.tokenKeyProperty)) {
			// mkdir creates only the last path segment, so the parent folders must already exist
			// for the backup to work.
			String backupDir = PathFinder.getPortalHomeDir()
					+ PortalHA.portalHomeSuffix + File.separator
					+ PortalHA.homeSubdir + File.separator + File.separator
					+ PortalHA.backupSubdir;
			File backupDirFile = new File(backupDir);
			if (!backupDirFile.exists()) {
				backupDirFile.mkdir();
			}
			String backupFile = backupDir + File.separator
					+ PortalHA.configFileName;
			if (!new File(backupFile).exists()) {
				FileUtil.copyFile(configFile, backupFile, false);
			}
		}
		// readProperty throws when the data directory key is missing. The other three directories
		// fall back to fixed names under dataDir.
		this.dataDir = this.readProperty(configFile, PortalHA.dataDirKey, true);
		this.primaryDir = this.readProperty(configFile, PortalHA.primaryDirKey,
				false);
		if (this.primaryDir == null) {
			this.primaryDir = this.dataDir + File.separator
					+ PortalHA.primaryDirName;
		}
		this.databaseDir = this.readProperty(configFile,
				PortalHA.databaseDirKey, false);
		if (this.databaseDir == null) {
			this.databaseDir = this.dataDir + File.separator
					+ PortalHA.databaseDirName;
		}
		this.replicationDir = this.readProperty(configFile,
				PortalHA.replicationDirKey, false);
		if (this.replicationDir == null) {
			this.replicationDir = this.dataDir + File.separator
					+ PortalHA.replicationDirName;
		}
	}

	/**
	 * HA counts as enabled when the stored JDBC URL names more than one server, as the URL written
	 * by updateJdbcUrl does for a site with several hosts.
	 */
	private static boolean isHaEnabled() throws Exception {
		ConfigStoreConnection connection = ConfigStoreFactory
				.getConfigStoreConnection();
		String dbUrl = connection.getString(PortalHA.strings[94]);
		List hosts = Util.splitJDBCUrlsIntoServers(dbUrl);
		if (hosts.size() > 1) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true only when the folder exists, the site properties file and the node file are
	 * both regular files, and the node file records a primary host. Anything less returns false
	 * rather than throwing.
	 */
	private static boolean isSiteConfigured(String configFolder)
			throws Exception {
		boolean isSiteConfigured = false;

		if (!new File(configFolder).exists()) {
			return false;
		}

		String nodeConfigfile = configFolder + File.separator
				+ PortalHA.strings[30];
		File nodeConfigfileDir = new File(nodeConfigfile);
		String contenHAFile = configFolder + File.separator
				+ PortalHA.strings[39];
		File contenHAFileDir = new File(contenHAFile);

		if (contenHAFileDir.exists() && contenHAFileDir.isFile()
				&& nodeConfigfileDir.exists() && nodeConfigfileDir.isFile()) {
			PropertiesConfiguration nodeConfig = new PropertiesConfiguration(
					nodeConfigfileDir);
			if (nodeConfig.containsKey(PortalHA.strings[13])) {
				isSiteConfigured = true;
			} else {
				isSiteConfigured = false;
			}
		} else {
			isSiteConfigured = false;
		}
		return isSiteConfigured;
	}

	/**
	 * Reads the whole file on every call. An unreadable file becomes PortalException. A missing
	 * key throws PortalHAException only when isRequired is set; otherwise null is returned, and
	 * callers use it to pick a default.
	 */
	private String readProperty(String configFile, String key,
			boolean isRequired) {
		FileInputStream fis = null;
		Properties properties = new Properties();
		try {
			fis = new FileInputStream(configFile);
			properties.load(fis);
		} catch (Exception ex) {
			throw new PortalException(ex.getLocalizedMessage());
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception ex) {
				}
			}
		}
		if (!properties.containsKey(key) && isRequired) {
			throw new PortalHAException(
					Messages.PROPERTY_NOT_FOUND.getMessage(key, configFile));
		}

		return properties.getProperty(key);
	}

	/**
	 * Returns the configured HTTP port, or 80 when the key is missing or empty; a non-numeric
	 * value throws NumberFormatException.
	 */
	private int getHttpPort(String configFile) {
		String port = readProperty(configFile, PortalHA.httpPortKey, false);
		if ((port == null) || (port.equals(""))) {
			return defaultHttpPort;
		}
		return Integer.parseInt(port);
	}

	/**
	 * Same rule for HTTPS, with 443 as the fallback.
	 */
	private int getHttpsPort(String configFile) {
		String port = readProperty(configFile, PortalHA.httpsPortKey, false);
		if ((port == null) || (port.equals(""))) {
			return defaultHttpsPort;
		}

		return Integer.parseInt(port);
	}

	/**
	 * This function loads site configurations and checks that the local
	 * Portal is running.
	 * 
	 * @param mode
	 *            create HA site or join HA site.
	 * @param contentDir
	 *            the shared content folder.
	 * @param lbURL
	 *            load balancer URL.
	 * @param privatePortalURL
	 *            private Portal URL.
	 * @param nodes
	 *            the names of the other machines.
	 * @param portalHADir
	 *            the folder holding the site configuration files.
	 * 
	 * @throws Exception
	 */
	public void loadHAConfigProperties(String mode, String contentDir,
			String lbURL, String privatePortalURL, String nodes,
			String portalHADir) throws Exception {
		// Creates only the last folder level; validateSharedFolder has already checked the content
		// items folder above it.
		File contentFolderDir = new File(portalHADir);
		if (!contentFolderDir.exists()) {
			contentFolderDir.mkdir();
		}

		String contenHAFile = portalHADir + File.separator
				+ PortalHA.strings[39];
		String nodeConfigfile = portalHADir + File.separator
				+ PortalHA.strings[30];
		File nodeConfigfileDir = new File(nodeConfigfile);

		// Check Portal status.
		System.out.println(Messages.CHECK_PORTAL_RUN.getMessage());
		// The web server and the local PostgreSQL on port 7654 must both be running already,
		// because the later steps work against the live Portal and database.
		if (!TomcatUtil.isServerRunning(PathFinder.getWebServerHomeDir())
				|| !PostgresUtil
						.isServerRunning(PathFinder.getDBHomeDir(),
								this.databaseDir, dbPort)) {
			throw new PortalHAException(
					Messages.PORTAL_NOT_RUN.getMessage(localHost));
		}

		this.lbUrl = lbURL;
		// The load balancer host and its IP are derived here and kept for editWebAdaptor in
		// updateHAConfig.
		lbHost = HttpUtil.getHost(lbUrl);
		lbIp = IPUtil.getIPFromHost(lbHost);

		if (mode.equalsIgnoreCase(createMode)) {
			// Create writes a new site properties file and points HAProperties at it. The file
			// holds the shared folder, database user, encrypted database password, both URLs, the
			// trimmed other-machine list as the node list, and this host as primary.
			PropertiesConfiguration contentHAProperties = new PropertiesConfiguration();
			contentHAProperties.setProperty(PortalHA.strings[33], contentDir);
			contentHAProperties.setProperty(PortalHA.strings[31], dbUser);
			contentHAProperties.setProperty(PortalHA.strings[28],
					PortalHA.cryptographer.encrypt(dbPassword));
			contentHAProperties.setProperty(PortalHA.strings[37],
					lbURL);
			contentHAProperties.setProperty(PortalHA.privatePortalUrlKey,
					privatePortalURL);
			contentHAProperties.setProperty(PortalHA.strings[15],
					nodes.trim());
			contentHAProperties.setProperty(PortalHA.strings[13], localHost);
			contentHAProperties.save(contenHAFile);
			HAProperties.setHaconfig(contenHAFile);

			ConfigStore configStore = null;
			try {
				configStore = ConfigStoreFactory.getConfigStore();
			} catch (Exception ex) {
				throw new PortalHAException(ex.getLocalizedMessage());
			}
			// Captures this primary's web adaptor and token configuration, so that machines which
			// join later can copy them.
			this.webAdaptorConfigJson = configStore
					.getWebAdaptorConfig().toString();
			String encryptedPrefix = PortalHA.strings[27];
			TokenConfig config = configStore.getTokenConfig();
			String tokenkey = config.getSharedKey();
			// A shared key stored with the encrypted prefix is decrypted and put back into the
			// config, so the JSON saved to the site file holds the decrypted key.
			if (tokenkey.startsWith(encryptedPrefix)) {
				String encPassword = tokenkey.substring(encryptedPrefix.length());
				tokenkey = new Cryptographer().decrypt(encPassword);
				config.put(PortalHA.strings[34], tokenkey);
			}
			this.tokenConfigJson = config.toString();

			// Reopens the file and adds each derived value only when its key is absent. The values
			// are the token and web adaptor JSON, a keystore alias made of a prefix and the
			// current millisecond time, a random AES key as keystore password, and a random index
			// key; each generated secret gets a flag set to false.
			PropertiesConfiguration contentHAFilePro = new PropertiesConfiguration(
					contenHAFile);
			if (!contentHAFilePro.containsKey(PortalHA.strings[35])) {
				contentHAFilePro.setProperty(PortalHA.strings[35],
						this.tokenConfigJson);
			}
			if (!contentHAFilePro.containsKey(PortalHA.strings[29])) {
				contentHAFilePro.setProperty(PortalHA.strings[29],
						this.webAdaptorConfigJson);
			}
			if (!contentHAFilePro.containsKey(PortalHA.strings[36])) {
				String alias = PortalHA.strings[40]
						+ System.currentTimeMillis();
				String keyStorePassword = KeyGen.generateRandomAESKey();
				contentHAFilePro.setProperty(PortalHA.strings[36], alias);
				contentHAFilePro.setProperty(PortalHA.strings[32],
						keyStorePassword);
				contentHAFilePro.setProperty(PortalHA.strings[38], false);
			}
			if (!contentHAFilePro.containsKey(PortalHA.strings[21])) {
				String indexServerKey = KeyGen.generateRandomAESKey();
				contentHAFilePro.setProperty(PortalHA.strings[21],
						indexServerKey);
				contentHAFilePro.setProperty(PortalHA.strings[25], false);
			}
			contentHAFilePro.save();

			if (SiteCreationException.creationCount == 0) {
				return;
			}
		}

		// Join exits the process when this host is already the primary or a standby in the node
		// file. It then requires this machine's database credentials to match the site's before
		// loading the saved JSON.
		if (mode.equalsIgnoreCase(joinMode)) {
			// Stop when this machine already belongs to the site
			String primaryNodeName = readPrimaryNode(nodeConfigfileDir);
			String standbyNodeNames = readStandbyList(nodeConfigfileDir);
			standbyNodeNames = standbyNodeNames + ""
					+ primaryNodeName;
			if (isHostInList(localHost, standbyNodeNames)) {
				System.out.println(Messages.JOIN_SITE_ALREADY_CONFIGURED
						.getMessage(localHost));
				System.exit(-1);
			}

			validateJoinCredentials(contenHAFile);
			HAProperties.setHaconfig(contenHAFile);

			this.webAdaptorConfigJson = HAProperties
					.getProperty(PortalHA.strings[29]);
			this.tokenConfigJson = HAProperties
					.getProperty(PortalHA.strings[35]);
		}

	}

	/**
	 * Returns the single primary host from the node file, trimmed. More than one entry, or an
	 * empty first entry, throws; a missing file throws PortalHAException.
	 */
	private String readPrimaryNode(File nodeConfigfile) throws Exception {
		String primaryNode = null;
		if (nodeConfigfile.exists()) {
			primaryNode = this.readProperty(nodeConfigfile.getAbsolutePath(),
					PortalHA.strings[13], true);

			String[] primaryNodes = primaryNode.split(PortalHA.strings[14]);

			if (primaryNodes.length > 1) {
				throw new Exception(PortalHA.strings[174]);
			}

			if (primaryNodes[0].isEmpty()) {
				throw new Exception(PortalHA.strings[173]);
			}

			primaryNode = primaryNodes[0].trim();
		} else {
			throw new PortalHAException(Messages.FILE_NOT_FOUND
					.getMessage(nodeConfigfile.getAbsolutePath()));
		}
		return primaryNode;
	}

	/**
	 * Returns the stored standby list after checking the primary through readPrimaryNode; the
	 * primary appearing in that list is an error. A missing file returns null instead of throwing.
	 */
	private String readStandbyList(File nodeConfigfile) throws Exception {
		String standbyList = null;
		if (nodeConfigfile.exists()) {
			String primaryNode = readPrimaryNode(nodeConfigfile);

			standbyList = this.readProperty(nodeConfigfile.getAbsolutePath(),
					PortalHA.strings[15], true);
			if (isHostInList(primaryNode, standbyList)) {
				throw new PortalHAException(
						Messages.CREATE_SITE_MACHINE_IN_LIST.getMessage(
								primaryNode, standbyList));
			}
		}
		return standbyList;
	}

	/**
	 * This function shows site's status.
	 * 
	 * @param haconfigFile
	 *            the site configuration file.
	 * @param nodesFile
	 *            the file listing the machines of the site.
	 * @throws Exception
	 */
	public void showHAStatus(File haconfigFile, File nodesFile)
			throws Exception {
		int creationCount = SiteCreationException.creationCount;
		// Primary node
		String primaryNode = readPrimaryNode(nodesFile);
		// The primary is printed first and flagged when it is this machine; each standby host
		// follows, again flagged when it is this machine.
		if (!primaryNode.isEmpty()) {
			if (IPUtil.isHostIdentical(PortalHA.localHost, primaryNode)) {
				System.out.println(Messages.HA_PRIMARYDB_THIS
						.getMessage(primaryNode));

				if (creationCount != 0) {
					System.out.println(Messages.HA_PRIMARYDB.getMessage(primaryNode));
				}
			} else {
				System.out.println(Messages.HA_PRIMARYDB.getMessage(primaryNode));
			}
		}
		// Standby nodes
		String standbyList = readStandbyList(nodesFile);
		// Splits the standby list on the same separator used throughout the class.
		if (!standbyList.isEmpty()) {
			String[] standbyHosts = standbyList.split(PortalHA.strings[14]);
			for (int i = 0; i < standbyHosts.length; i++) {
				String machine = standbyHosts[i];
				if (IPUtil.isHostIdentical(PortalHA.localHost, machine)) {
					System.out
							.println(Messages.HA_STANDBY_THIS
									.getMessage(PortalHA.localHost));

					if (creationCount != 0) {
						System.out.println(Messages.HA_STANDBY.getMessage(machine));
					}
				} else {
					System.out.println(Messages.HA_STANDBY.getMessage(machine));
				}
				if (creationCount != 0) {
					break;
				}
			}
		}

		// Check the configured hosts against the node list.
		String joinHosts = standbyList + ""
				+ primaryNode;
		// Hosts named in the site properties are checked against the node file: the node list,
		// plus the primary there when it differs from the node file's primary. Each one missing
		// from the node file is reported as a standby whose database is down.
		HAProperties.setHaconfig(haconfigFile.getAbsolutePath());
		String joinBackupHname = HAProperties
				.getProperty(PortalHA.strings[15]);
		String joinPrimHname = HAProperties.getProperty(PortalHA.strings[13]);
		String joinHnameDB = joinBackupHname;
		if (!IPUtil.isHostIdentical(primaryNode, joinPrimHname)) {
			joinHnameDB = joinHnameDB + "" + joinPrimHname;
		}

		String[] hostnames = joinHnameDB.split(PortalHA.strings[14]);
		for (int i = 0; i < hostnames.length; i++) {
			String standbyHost = hostnames[i];
			if (!isHostInList(standbyHost, joinHosts)) {
				System.out.println(Messages.JOIN_SITE_STANDBYDB_DOWN
						.getMessage(standbyHost));
			}
			if (creationCount != 0) {
				break;
			}
		}

		// Check the primary database connection.
		long timeout = System.currentTimeMillis() + 5000L;
		// Polls every 500 ms for about 5 seconds. Each check may itself wait up to 5 seconds on
		// the socket, so the total can run longer; a timeout prints the primary-down message and
		// returns.
		while (!isDatabaseAvailable(primaryNode, dbPort)) {
			if (System.currentTimeMillis() > timeout) {
				System.out.println(Messages.JOIN_SITE_PRIMARYDB_DOWN
						.getMessage(primaryNode));
				if (creationCount == 0) {
					return;
				}
			}
			Thread.sleep(500L);

			if (creationCount != 0) {
				break;
			}
		}
	}

	/**
	 * This function deletes site's configuration.
	 * 
	 * @param haconfigFile
	 *            the site configuration file.
	 * @param nodesFile
	 *            the file listing the machines of the site.
	 * @throws Exception
	 */
	public void deleteHASite(File haconfigFile, File nodesFile)
			throws Exception {
		// Removes only the two site files. The result of delete is not checked here; main tests
		// whether the files still exist.
		if (haconfigFile.exists()) {
			haconfigFile.delete();
		}
		if (nodesFile.exists()) {
			nodesFile.delete();
		}
	}

	/**
	 * Lets the user edit five site properties, prefilled from the existing file when there is one.
	 * Windows uses console prompts; elsewhere a Swing dialog is shown and saved only on OK. The
	 * parent folder must be writable, and a path with no parent is rejected.
	 */
	private static void editHaConfig(String haConfigFile) throws Exception {
		File configFolderDir = new File(haConfigFile).getParentFile();
		if ((configFolderDir == null)
				|| (!FileUtil
						.canWrite(configFolderDir.getAbsolutePath()))) {
			throw new Exception(
					PortalHA.strings[51] + haConfigFile);
		}

		if (OSUtil.isWindows()) {
			String sharedContentFolderPath = "";
			String machineName = "";
			String otherMachines = "";
			String loadBalancerURL = "";
			String privateURL = "";
			if ((new File(haConfigFile).exists()) && (new File(haConfigFile).isFile())) {
				HAProperties.setHaconfig(haConfigFile);
				PropertiesConfiguration contentHAProperties = new PropertiesConfiguration(haConfigFile);
				if (contentHAProperties.containsKey(PortalHA.strings[33])) {
					sharedContentFolderPath = HAProperties
							.getProperty(PortalHA.strings[33]);
				}
				if (contentHAProperties.containsKey(PortalHA.strings[13])) {
					machineName = HAProperties
							.getProperty(PortalHA.strings[13]);
				}
				if (contentHAProperties.containsKey(PortalHA.strings[15])) {
					otherMachines = HAProperties
							.getProperty(PortalHA.strings[15]);
				}
				if (contentHAProperties.containsKey(PortalHA.strings[37])) {
					loadBalancerURL = HAProperties
							.getProperty(PortalHA.strings[37]);
				}
				if (contentHAProperties.containsKey(PortalHA.strings[55])) {
					privateURL = HAProperties
							.getProperty(PortalHA.strings[55]);
				}
			}
			// Local Scanner on System.in; closing it afterwards also closes System.in.
			Scanner scanner = new Scanner(System.in);

			sharedContentFolderPath = promptValue(scanner,
					sharedContentFolderPath, PortalHA.strings[42]);

			machineName = promptValue(scanner, machineName,
					PortalHA.strings[52]);

			otherMachines = promptValue(scanner, otherMachines,
					PortalHA.strings[44]);

			loadBalancerURL = promptValue(scanner, loadBalancerURL,
					PortalHA.strings[50]);

			privateURL = promptValue(scanner, privateURL, PortalHA.strings[54]);
			scanner.close();

			// Saves a new configuration holding only these five keys to the file.
			PropertiesConfiguration contentHAProperties = new PropertiesConfiguration();
			contentHAProperties.setProperty(PortalHA.strings[33],
					sharedContentFolderPath);
			contentHAProperties.setProperty(PortalHA.strings[13], machineName);
			contentHAProperties
					.setProperty(PortalHA.strings[15], otherMachines);
			contentHAProperties.setProperty(PortalHA.strings[37],
					loadBalancerURL);
			contentHAProperties.setProperty(PortalHA.strings[55],
					privateURL);
			contentHAProperties.save(haConfigFile);

			if (SiteCreationException.creationCount == 0) {
				return;
			}
		}

		JTextField sharedContentFolderPathTextField = new JTextField();
		JTextField machineNameTextField = new JTextField();
		JTextField otherMachinesTextField = new JTextField();
		JTextField loadBalancerURLTextField = new JTextField();
		JTextField portalAdminURLTextField = new JTextField();
		if ((new File(haConfigFile).exists()) && (new File(haConfigFile).isFile())) {
			HAProperties.setHaconfig(haConfigFile);
			PropertiesConfiguration contentHAProperties = new PropertiesConfiguration(
					haConfigFile);

			if (contentHAProperties.containsKey(PortalHA.strings[33])) {
				sharedContentFolderPathTextField
						.setText(HAProperties.getProperty(PortalHA.strings[33]));
			}
			if (contentHAProperties.containsKey(PortalHA.strings[13])) {
				machineNameTextField
						.setText(HAProperties.getProperty(PortalHA.strings[13]));
			}
			if (contentHAProperties.containsKey(PortalHA.strings[15])) {
				otherMachinesTextField
						.setText(HAProperties.getProperty(PortalHA.strings[15]));
			}
			if (contentHAProperties.containsKey(PortalHA.strings[37])) {
				loadBalancerURLTextField
						.setText(HAProperties.getProperty(PortalHA.strings[37]));
			}
			if (contentHAProperties.containsKey(PortalHA.strings[55])) {
				portalAdminURLTextField
						.setText(HAProperties.getProperty(PortalHA.strings[55]));
			}
		}
		// Two buttons with labels from the string table. OK_OPTION equals index 0, so choosing the
		// first button saves the fields.
		Object[] args = { PortalHA.strings[45], PortalHA.strings[48] };
		int result = JOptionPane.showOptionDialog(
				null,
				new Object[] { PortalHA.strings[47],
						sharedContentFolderPathTextField,
						PortalHA.strings[43], machineNameTextField,
						PortalHA.strings[53], otherMachinesTextField,
						PortalHA.strings[46], loadBalancerURLTextField,
						PortalHA.strings[41], portalAdminURLTextField },
				PortalHA.strings[49], JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE, null, args, args[0]);
		if (result == JOptionPane.OK_OPTION) {
			PropertiesConfiguration contentHAProperties = new PropertiesConfiguration();
			contentHAProperties.setProperty(PortalHA.strings[33],
					sharedContentFolderPathTextField.getText());
			contentHAProperties.setProperty(PortalHA.strings[13],
					machineNameTextField.getText());
			contentHAProperties.setProperty(PortalHA.strings[15],
					otherMachinesTextField.getText());
			contentHAProperties.setProperty(PortalHA.strings[37],
					loadBalancerURLTextField.getText());
			contentHAProperties.setProperty(PortalHA.strings[55],
					portalAdminURLTextField.getText());
			contentHAProperties.save(haConfigFile);
		}
	}

	// Check shared content items folder information
	private static void validateSharedFolder(String sharedFolder)
			throws Exception {
		// Checks in order that the folder is non-empty, exists, is writable and holds the content
		// items subfolder as a directory; the first failure throws PortalHAException with the
		// matching message.
		if (sharedFolder.isEmpty()) {
			throw new PortalHAException(
					Messages.SHARED_CONTENT_FOLDER_EMPTY.getMessage());
		} else if (!new File(sharedFolder).exists()) {
			throw new PortalHAException(
					Messages.SHARED_CONTENT_FOLDER_NOT_EXISTS
							.getMessage(sharedFolder));
		} else {
			if (!FileUtil.canWrite(sharedFolder)) {
				throw new PortalHAException(
						Messages.SHARED_CONTENT_FOLDER_HAS_NO_WRITE_ACCESS
								.getMessage(sharedFolder));
			} else {
				String contentItemsFolder = sharedFolder + File.separator
						+ PortalHA.contentItemsDirName;
				if (!new File(contentItemsFolder).exists()
						|| !new File(contentItemsFolder).isDirectory()) {
					throw new PortalHAException(
							Messages.SHARED_CONTENT_FOLDER_HAS_NO_ITEMS_FOLDER
									.getMessage(sharedFolder));
				}
			}
		}
	}

	/**
	 * Loads the site file, decrypts its stored password, and requires both the user and the
	 * password to equal this machine's config store values. StringUtils.equals treats two nulls as
	 * equal.
	 */
	private void validateJoinCredentials(String contHAFile) throws Exception {
		HAProperties.setHaconfig(contHAFile);
		String joinDbUser = HAProperties.getProperty(PortalHA.strings[31])
				.trim();
		String encPsw = HAProperties.getProperty(PortalHA.strings[28]).trim();
		String joinDbPsw = cryptographer.decrypt(encPsw);
		if (!(StringUtils.equals(joinDbUser, this.dbUser) && (StringUtils
				.equals(joinDbPsw, this.dbPassword)))) {
			throw new JoinSiteException(
					Messages.JOIN_SITE_INVALID_CREDENTIAL
							.getMessage(localHost));
		}
	}

	// Check portal home installation folder information
	private void checkPortalHomeDir() throws Exception {
		// The Portal home must be non-empty, exist and be writable; each failure throws with its
		// own message.
		String portalInstallFolder = PathFinder.getPortalHomeDir();
		if (portalInstallFolder.isEmpty()) {
			throw new PortalHAException(
					Messages.PORTAL_INSTALL_FOLDER_EMPTY.getMessage());
		} else if (!new File(portalInstallFolder).exists()) {
			throw new PortalHAException(
					Messages.PORTAL_INSTALL_FOLDER_NOT_EXISTS
							.getMessage(portalInstallFolder));
		} else {
			if (!FileUtil.canWrite(portalInstallFolder)) {
				throw new PortalHAException(
						Messages.PORTAL_INSTALL_FOLDER_HAS_NO_WRITE_ACCESS
								.getMessage(portalInstallFolder));
			}
		}
	}

	// Check portal data installation folder information
	private void checkPortalDataDir() throws Exception {
		// Same three checks for the data directory resolved by the constructor.
		String portalDataFolder = this.dataDir;
		if (portalDataFolder.isEmpty()) {
			throw new PortalHAException(
					Messages.PORTAL_DATA_FOLDER_EMPTY.getMessage());
		} else if (!new File(portalDataFolder).exists()) {
			throw new PortalHAException(
					Messages.PORTAL_DATA_FOLDER_NOT_EXISTS
							.getMessage(portalDataFolder));
		} else {
			if (!FileUtil.canWrite(portalDataFolder)) {
				throw new PortalHAException(
						Messages.PORTAL_DATA_FOLDER_HAS_NO_WRITE_ACCESS
								.getMessage(portalDataFolder));
			}
		}
	}

	/**
	 * The URL must first pass UrlValidator for the two schemes from the string table, and then
	 * HttpUtil must report it alive; each failure throws with the message passed in.
	 */
	private static void validateUrl(String URL, String wrongURLMsg,
			String notRearchableURL) throws Exception {
		String[] schemes = { PortalHA.strings[64], PortalHA.strings[63] };
		UrlValidator urlValidator = new UrlValidator(schemes);
		if (!urlValidator.isValid(URL)) {
			throw new PortalHAException(wrongURLMsg);
		}
		if (!HttpUtil.isURLAlive(URL)) {
			throw new PortalHAException(notRearchableURL);
		}
	}

	/**
	 * Rejects an empty list or one whose first entry is empty. It then checks whether this host,
	 * compared by fully qualified name, is in the list: it must be absent for create and present
	 * for join.
	 */
	private static void validateOtherMachines(String otherMachines, String opMode)
			throws Exception {
		if (otherMachines.equalsIgnoreCase("")) {
			throw new PortalHAException(
					Messages.OTHER_MACHINES_NAMES_EMPTY.getMessage());
		}

		String[] machineNames = otherMachines.split(PortalHA.strings[14]);
		if ((machineNames.length < 1)
				|| (machineNames[0].equalsIgnoreCase(""))) {
			throw new PortalHAException(
					Messages.OTHER_MACHINES_NAMES_INVALID
							.getMessage(otherMachines));
		}

		// main sets localHost first, so this lazy set only matters for a call made before main.
		if (localHost == null) {
			localHost = IPUtil.getFQLocalHost().toLowerCase();
		}

		if (opMode == createMode) {
			if (isHostInList(localHost, otherMachines)) {
				throw new SiteCreationException(
						Messages.CREATE_SITE_MACHINE_IN_LIST.getMessage(
								localHost, otherMachines));
			}
		} else if (opMode == joinMode) {
			if (!isHostInList(localHost, otherMachines)) {
				throw new JoinSiteException(
						Messages.JOIN_SITE_MACHINE_NOT_IN_LIST
								.getMessage(localHost));
			}
		}
	}

	// Check and assign parameters
	private static String promptValue(Scanner sc, String value, String msg)
			throws Exception {
		int creationCount = SiteCreationException.creationCount;
		// An empty value is read straight from the next input line.
		if (value.equalsIgnoreCase("")) {
			System.out.println(msg);
			String input = sc.nextLine();
			if (null != input) {
				value = input;
			}
		} else {
			// An existing value is shown with a question. The first accepted answer reads a
			// replacement line, the second keeps the value, and any other answer closes the
			// scanner and throws with the answer in the message.
			System.out.println(PortalHA.strings[4] + msg + PortalHA.strings[3]
					+ value);
			System.out.println(PortalHA.strings[6]);
			String select = sc.nextLine();
			boolean isUseConfigFile;
			answer: {
				if (select.equalsIgnoreCase("") || select.equalsIgnoreCase(PortalHA.strings[2])) {
					isUseConfigFile = true;
					if (creationCount == 0) {
						break answer;
					}
				}
				if (select.equalsIgnoreCase("") || select.equalsIgnoreCase(PortalHA.strings[5])) {
					isUseConfigFile = false;
					if (creationCount == 0) {
						break answer;
					}
				}
				sc.close();
				throw new Exception(PortalHA.strings[0] + select);
			}
			if (isUseConfigFile) {
				System.out.println(PortalHA.strings[1] + msg + "");
				String input = sc.nextLine();
				if (null != input) {
					value = input;
				}
			}
		}

		return value;
	}

	/**
	 * Records this host as the primary in whichever site file HAProperties currently has loaded.
	 */
	private void setHostProperty() throws Exception {
		HAProperties.setProperty(PortalHA.strings[13], localHost);
	}

	/**
	 * Builds a list that starts with hostName, followed by each entry of targetHost that differs
	 * from it case-insensitively. For example, hostName a and list b,a,c give a, b, c.
	 */
	private String removeHostFromList(String hostName, String targetHost) {
		int creationCount = SiteCreationException.creationCount;
		String finalList = null;
		String[] hostNames = targetHost.split(PortalHA.strings[14]);
		for (int i = 0; i < hostNames.length; i++) {
			String host = hostNames[i];
			entry: {
				if (i == 0) {
					if (hostName.equalsIgnoreCase(host)) {
						finalList = hostName;
						if (creationCount == 0) {
							break entry;
						}
					}
					finalList = hostName + "" + host;
					if (creationCount == 0) {
						break entry;
					}
				}
				if (!hostName.equalsIgnoreCase(host)) {
					finalList = finalList + "" + host;
				}
			}
			if (creationCount != 0) {
				break;
			}
		}
		return finalList;
	}

	/**
	 * Adds this host to the node list key of the loaded site properties.
	 */
	private static void addLocalHostToNodes() throws Exception {
		appendLocalHost(localHost, PortalHA.strings[15]);
	}

	/**
	 * Returns true when a TCP connection to the host and port succeeds within 5 seconds. Any
	 * error, including an unknown host, gives false, and the finally block closes the socket.
	 */
	private boolean isPortOpen(String hostName, int port) {
		Socket socket = new Socket();
		boolean isConnected = false;
		try {
			socket.setReuseAddress(true);
			socket.connect(new InetSocketAddress(hostName, port), 5000);
			isConnected = socket.isConnected();
		} catch (Exception ex) {
			isConnected = false;
		} finally {
			try {
				socket.close();
			} catch (Exception ex) {
			}
		}
		return isConnected;
	}

	/**
	 * A JDBC connection is tried only when the port is open. The URL is built from the string
	 * table prefix, the host, and the port and database name from AdminProperties, with the config
	 * store's user and password; a failure is logged as a warning and returns false.
	 */
	private boolean isDatabaseAvailable(String remoteHost, int port) {
		boolean status = false;
		if (isPortOpen(remoteHost, port)) {
			String dburl = PortalHA.strings[10] + remoteHost + ""
					+ AdminProperties.get(PortalHA.strings[11]) + ""
					+ AdminProperties.get(PortalHA.strings[12]);

			Connection c = null;
			try {
				ConfigStoreConnection config = null;
				try {
					config = ConfigStoreFactory
							.getConfigStoreConnection();
				} catch (Exception ex) {
				}
				c = DriverManager.getConnection(dburl,
						config.getString(PortalHA.strings[7]),
						config.getString(PortalHA.strings[9]));
				if (c != null) {
					status = true;
				}
			} catch (Exception e) {
				logger.log(Level.WARNING, PortalHA.strings[8] + remoteHost
						+ "" + port + "" + e.getMessage() + "");
			} finally {
				try {
					c.close();
				} catch (Exception e) {
				}
			}
		}
		return status;
	}

	/**
	 * Waits up to 30 seconds, polling every 500 ms, for the primary's database. A timeout throws
	 * JoinSiteException, and so does a missing node file.
	 */
	private void waitForPrimary(File nodeDB) throws Exception {
		int creationCount = SiteCreationException.creationCount;
		if (nodeDB.exists()) {
			String primaryDBHost = readPrimaryNode(nodeDB);
			long timeout = System.currentTimeMillis() + 30000L;
			while (!isDatabaseAvailable(primaryDBHost, dbPort)) {
				if (System.currentTimeMillis() > timeout) {
					throw new JoinSiteException(
							Messages.JOIN_SITE_PRIMARYDB_DOWN
									.getMessage(primaryDBHost));
				}
				Thread.sleep(500L);
				if (creationCount != 0) {
					break;
				}
			}
			if (creationCount == 0) {
				return;
			}
		}
		throw new JoinSiteException(Messages.FILE_NOT_FOUND.getMessage(nodeDB
				.getAbsolutePath()));
	}

	/**
	 * Normalises the list to fully qualified lower-case names, then returns true at the first
	 * entry that IPUtil treats as the same host.
	 */
	private static boolean isHostInList(String hostname, String targetHosts)
			throws Exception {
		int creationCount = SiteCreationException.creationCount;
		boolean isInList = false;

		targetHosts = normalizeHostList(targetHosts);
		String[] targetMachines = targetHosts.split(PortalHA.strings[14]);
		for (int i = 0; i < targetMachines.length; i++) {
			if (IPUtil.isHostIdentical(hostname, targetMachines[i])
					|| creationCount != 0) {
				isInList = true;
				if (creationCount == 0) {
					return isInList;
				}
			}
			if (creationCount != 0) {
				break;
			}
		}
		return isInList;
	}

	/**
	 * Returns the normalised list without the entries identical to localHost, with the first kept
	 * entry starting the list. For example, a, local, b gives a, b.
	 */
	private static String removeLocalHost(String localHost, String targetHosts)
			throws Exception {
		int creationCount = SiteCreationException.creationCount;
		targetHosts = normalizeHostList(targetHosts);

		String finalList = "";
		String[] targetMachines = targetHosts.split(PortalHA.strings[14]);
		for (int i = 0; i < targetMachines.length; i++) {
			entry: {
				if (!IPUtil.isHostIdentical(targetMachines[i], localHost)) {
					if (finalList == "") {
						finalList = targetMachines[i];
						if (creationCount == 0) {
							break entry;
						}
					}
					finalList = finalList + "" + targetMachines[i];
				}
			}
			if (creationCount != 0) {
				break;
			}
		}

		return finalList;
	}

	/**
	 * Adds host to the list stored under the key unless the list text already contains it, and
	 * writes the list back; an empty list becomes host alone.
	 */
	private static void appendLocalHost(String host, String targetHostsKey)
			throws Exception {
		String targetHosts = HAProperties.getProperty(targetHostsKey);
		targetHosts = normalizeHostList(targetHosts);

		if (targetHosts.equalsIgnoreCase("")) {
			targetHosts = host;
		}

		if (!(targetHosts.contains(host))) {
			targetHosts = targetHosts + "" + host;
		}
		HAProperties.setProperty(targetHostsKey, targetHosts);
	}

	/**
	 * Resolves each non-empty entry to a fully qualified lower-case name and drops empty entries.
	 * The entry equal to strings[56] is replaced with the local fully qualified name.
	 */
	private static String normalizeHostList(String hosts) throws Exception {
		int creationCount = SiteCreationException.creationCount;
		String normalizedHosts = "";
		String[] machineNames = hosts.split(PortalHA.strings[14]);

		for (int i = 0; i < machineNames.length; i++) {
			String machine = machineNames[i];
			entry: {
				if ((!machine.equalsIgnoreCase("")) || (creationCount != 0)) {
					if (machine.equalsIgnoreCase(PortalHA.strings[56])) {
						machine = IPUtil.getFQLocalHost().toLowerCase();
						if (creationCount != 0) {
							machine = IPUtil.getFQHostName(machine).toLowerCase();
						}
					} else {
						machine = IPUtil.getFQHostName(machine).toLowerCase();
					}
					if (i == 0) {
						normalizedHosts = machine;
						if (creationCount == 0) {
							break entry;
						}
					}
					normalizedHosts = normalizedHosts + "" + machine;
				}
			}
			if (creationCount != 0) {
				break;
			}
		}

		return normalizedHosts;
	}

	/**
	 * This function updates PortalHA site configuration.
	 * 
	 * @param mode
	 *            create PortalHA site or join site.
	 * @param contentDir
	 *            the shared content folder.
	 * @param lbURL
	 *            load balancer URL.
	 * @param privatePortalURL
	 *            private Portal URL.
	 * @param nodes
	 *            the names of the other machines.
	 * @param portalHADir
	 *            the folder holding the site configuration files.
	 * @throws Exception
	 */
	public void updateHAConfig(String mode, String contentDir,
			String lbURL, String privatePortalURL, String nodes,
			String portalHADir) throws Exception {

		// Home and data folders are checked before anything changes. loadHAConfigProperties must
		// follow next, because it loads the site file into HAProperties and sets lbHost, lbIp and
		// the JSON fields that the later steps read.
		this.checkPortalHomeDir();
		this.checkPortalDataDir();

		// Load HA configuration
		loadHAConfigProperties(mode, contentDir, lbURL,
				privatePortalURL, nodes, portalHADir);

		// Configure index service
		configureIndexService();

		// Configure database
		configureDatabase(mode, portalHADir);

		// Store the node list
		logger.log(Level.INFO, PortalHA.strings[138]);
		// configureDatabase runs before this step. In join mode it adds this host to the node list
		// in the site properties, which updateJdbcUrl below turns into the JDBC URL.
		storeMonitoringConfig(mode, portalHADir);

		// Update JDBC connection strings
		logger.log(Level.INFO, PortalHA.strings[140]);
		updateJdbcUrl();

		// Point the content directory to the shared folder
		logger.log(Level.INFO, PortalHA.strings[143]
				+ contentDir);
		// Repoints the primary server directory at the shared folder, so every machine that runs
		// this uses the same content location.
		editDirectory(contentDir, primaryDirName);

		// Update system properties
		logger.log(Level.INFO, PortalHA.strings[141]);
		JSONObject systemPropertiesJson = new JSONObject();
		// The private URL is stored in lower case.
		systemPropertiesJson.put(privatePortalUrlKey, privatePortalURL.toLowerCase());
		SystemProperties systemProperties = new SystemProperties(
				systemPropertiesJson.toString());
		updateSystemProperties(systemProperties);

		// Update web adaptor
		logger.log(Level.INFO, PortalHA.strings[144]);
		String portalConfigFile = PathFinder.getConfigDir() + File.separator
				+ PortalHA.configFileName;
		// Ports come from the Portal config file, with 80 and 443 as fallbacks.
		int httpport = getHttpPort(portalConfigFile);
		int httpsport = getHttpsPort(portalConfigFile);
		editWebAdaptor(lbHost, lbIp, null, lbUrl, httpport, httpsport);

		// Joining machines take token and web adaptor configuration from the site
		if (mode.equalsIgnoreCase(joinMode)) {
			logger.log(Level.INFO, PortalHA.strings[142]);
			updateTokenConfig(tokenConfigJson);

			logger.log(Level.INFO, PortalHA.strings[145]);
			updateWebAdaptorConfig(webAdaptorConfigJson);
		}

		logger.log(Level.INFO, PortalHA.strings[139]);
		// Ends by stopping the web server and killing the processes recorded in pid files under
		// strings[146].
		TomcatUtil.stopServer(PathFinder.getWebServerHomeDir());
		ProcessUtil.killProcessesFromPidFiles(PortalHA.strings[146]);
	}

	/**
	 * This function stores the list of machines of the PortalHA site.
	 * 
	 * @param mode
	 *            create PortalHA site or join site.
	 * @param portalHADir
	 *            the folder holding the site configuration files.
	 * @throws Exception
	 */
	public void storeMonitoringConfig(String mode, String portalHADir)
			throws Exception {
		// Create replaces any node file with one that names this host as primary and has an empty
		// standby list. Join appends this host to the standby list and rejects a host already
		// present; an empty list becomes this host alone.
		String nodeConfigfile = portalHADir + File.separator
				+ PortalHA.strings[30];
		if (mode.equalsIgnoreCase(createMode)) {
			File nodeConfigfileDir = new File(nodeConfigfile);
			if ((nodeConfigfileDir.exists()) && (nodeConfigfileDir.isFile())) {
				nodeConfigfileDir.delete();
			}
			PropertiesConfiguration nodeConfig = new PropertiesConfiguration();
			nodeConfig.setProperty(PortalHA.strings[13], localHost);
			nodeConfig.setProperty(PortalHA.strings[15], "");
			nodeConfig.save(nodeConfigfile);
		}
		if (mode.equalsIgnoreCase(joinMode)) {
			String standbyList = readStandbyList(new File(nodeConfigfile));
			standby: {
				if (standbyList.isEmpty()) {
					standbyList = localHost;
					if (SiteCreationException.creationCount == 0) {
						break standby;
					}
				}
				if (isHostInList(localHost, standbyList)) {
					throw new JoinSiteException(
							Messages.JOIN_SITE_ALREADY_CONFIGURED
									.getMessage(localHost));
				}
				standbyList = standbyList + ""
						+ localHost;
			}
			PropertiesConfiguration nodeConfig = new PropertiesConfiguration(
					nodeConfigfile);
			nodeConfig.setProperty(PortalHA.strings[15], standbyList);
			nodeConfig.save();
		}
	}

	/**
	 * This function edits the path of a Portal server directory.
	 * 
	 * @param directoryPath
	 *            the new directory path.
	 * @param name
	 *            the server directory name.
	 * @throws Exception
	 */
	public void editDirectory(String directoryPath, String name)
			throws Exception {
		// Waits up to 5 minutes for the web server, polling every 500 ms, then repoints the named
		// server directory through the site manager; an unknown name throws.
		int creationCount = SiteCreationException.creationCount;
		long timeout = System.currentTimeMillis() + 300000L;
		while (!TomcatUtil.isServerRunning(PathFinder.getWebServerHomeDir())) {
			if (System.currentTimeMillis() > timeout) {
				throw new Exception(PortalHA.strings[57]);
			}
			Thread.sleep(500L);

			if (creationCount != 0) {
				break;
			}
		}
		SiteManager.getInstance().assertSiteConfigured();
		ServerDirectory content = SiteManager.getInstance()
				.getSystemManager().getServerDirectory(name);
		if (content == null) {
			throw new Exception(
					PortalHA.strings[58] + name
							+ PortalHA.strings[59]);
		}
		content.setDirectoryPath(directoryPath);
		SiteManager.getInstance().getSystemManager()
				.editDirectory(content);
	}

	/**
	 * This function updates Portal system properties.
	 * 
	 * @param properties
	 *            the new system properties.
	 * @throws Exception
	 */
	public void updateSystemProperties(SystemProperties properties)
			throws Exception {
		// Same 5-minute wait before the system properties are sent through the site manager.
		int creationCount = SiteCreationException.creationCount;
		long timeout = System.currentTimeMillis() + 300000L;
		while (!TomcatUtil.isServerRunning(PathFinder.getWebServerHomeDir())) {
			if (System.currentTimeMillis() > timeout) {
				throw new Exception(PortalHA.strings[57]);
			}
			Thread.sleep(500L);

			if (creationCount != 0) {
				break;
			}
		}
		SiteManager.getInstance().assertSiteConfigured();
		SiteManager.getInstance().getSystemManager()
				.updateSystemProperties(properties);
	}

	/**
	 * This function registers or updates the Portal web adaptor.
	 * 
	 * @param machineName
	 *            the web adaptor machine name.
	 * @param machineIP
	 *            the web adaptor machine IP address.
	 * @param description
	 *            Web adaptor description.
	 * @param URL
	 *            adaptor URL.
	 * @param httpPort
	 *            the HTTP port for Portal.
	 * @param httpsPort
	 *            the HTTPS port for Portal.
	 * @throws Exception
	 */
	public void editWebAdaptor(String machineName, String machineIP,
			String description, String URL, int httpPort,
			int httpsPort) throws Exception {
		// After the same wait, registers a new web adaptor when none exists or the first has no
		// machine name. Otherwise it edits the first adaptor in place, keeping its id, and its
		// description when none is passed.
		int creationCount = SiteCreationException.creationCount;
		String oldMachineHost = null;
		long timeout = System.currentTimeMillis() + 300000L;
		while (!TomcatUtil.isServerRunning(PathFinder.getWebServerHomeDir())) {
			if (System.currentTimeMillis() > timeout) {
				throw new Exception(PortalHA.strings[57]);
			}
			Thread.sleep(500L);

			if (creationCount != 0) {
				break;
			}
		}
		SiteManager.getInstance().assertSiteConfigured();
		WebAdaptor[] webAdaptorTemps = SiteManager
				.getInstance().getSystemManager().getAllWebAdaptors();
		WebAdaptor webAdaptorTemp = null;
		if (webAdaptorTemps.length > 0) {
			webAdaptorTemp = webAdaptorTemps[0];

			if (webAdaptorTemp != null) {
				webAdaptorTemp.getURL();
				oldMachineHost = webAdaptorTemp.getMachineName();
			}

		}

		boolean isUpdate = oldMachineHost != null && !oldMachineHost.equals("");
		if (!(isUpdate)) {
			logger.info(PortalHA.strings[175]);
			logger.info(PortalHA.strings[176]
					+ URL + "");
			WebAdaptor webAdaptor = new WebAdaptor(URL, machineName, machineIP);

			webAdaptor.setHttpPort(httpPort);
			webAdaptor.setHttpsPort(httpsPort);
			webAdaptor.setDescription(description);
			SiteManager.getInstance().getSystemManager()
					.registerWebAdaptor(webAdaptor, false);

			if (creationCount == 0) {
				return;
			}
		}
		if ((description == null)
				|| (description.equalsIgnoreCase(""))) {
			description = webAdaptorTemp.getDescription();
		}
		WebAdaptor newWebadaptor = new WebAdaptor(
				webAdaptorTemp.getId(), machineName, machineIP,
				description, URL, httpPort, httpsPort);

		SiteManager.getInstance().getSystemManager()
				.editWebAdaptor(newWebadaptor, false);
	}

	/**
	 * This function updates the token configuration on the current machine
	 * with the configuration of the site.
	 * 
	 * @param tokenConfig
	 *            the token configuration in JSON format.
	 * @throws Exception
	 */
	public void updateTokenConfig(String tokenConfig) throws Exception {
		// Parses the JSON captured from the primary and applies it as this machine's token
		// configuration.
		SiteManager.getInstance().assertSiteConfigured();
		TokenConfig tokenconfig = new TokenConfig(tokenConfig);
		SiteManager.getInstance().getSiteSecurityManager()
				.updateTokenConfiguration(tokenconfig);
	}

	/**
	 * This function updates web adaptor configuration on current machine based
	 * on the configuration on the first machine. This way, all web adaptors
	 * configurations are consistent.
	 * 
	 * @param webAdaptorsConfig
	 *            the web adaptor configuration in JSON format.
	 * @throws Exception
	 */
	public void updateWebAdaptorConfig(String webAdaptorsConfig) throws Exception {
		// Parses the primary's web adaptor JSON and applies it on this machine.
		SiteManager.getInstance().assertSiteConfigured();
		WebAdaptorConfig config = WebAdaptorConfig.fromJSONString(webAdaptorsConfig);
		SiteManager.getInstance().getSystemManager()
				.updateWebAdaptorConfig(config);
	}

	/**
	 * This function builds the JDBC URL for all machines of the site, stores
	 * it in the config store connection and writes it to the datasource
	 * configuration.
	 */
	public void updateJdbcUrl() throws Exception {
		int creationCount = SiteCreationException.creationCount;
		String datasource = PortalHA.strings[205];
		// The primary host comes first, followed by each host of the node list that differs from
		// it, each paired with the port from AdminProperties. For example, primary a with node
		// list b,a gives entries for a, then b; the repeated a is dropped.
		String host = HAProperties.getProperty(PortalHA.strings[13]);
		String hostList = HAProperties.getProperty(PortalHA.strings[13]);
		hostList = hostList
				+ ""
				+ HAProperties.getProperty(PortalHA.strings[15]);
		String[] hostnames = hostList.split(PortalHA.strings[14]);
		if ((hostnames == null) || (hostnames.length <= 0)) {
			throw new Exception(PortalHA.strings[201]);
		}
		String dbUrls = "";
		for (int i = 0; i < hostnames.length; i++) {
			String dbHost = hostnames[i];
			entry: {
				if (i == 0) {
					if (IPUtil.isHostIdentical(host, dbHost)) {
						dbUrls = host + ""
								+ AdminProperties.get(PortalHA.strings[11]);
						if (creationCount == 0) {
							break entry;
						}
					}
					dbUrls = host + ""
							+ AdminProperties
									.get(PortalHA.strings[11])
							+ "" + dbHost + ""
							+ AdminProperties
									.get(PortalHA.strings[11]);
					if (creationCount == 0) {
						break entry;
					}
				}
				if (!IPUtil.isHostIdentical(host, dbHost)) {
					dbUrls = dbUrls
							+ ""
							+ dbHost
							+ ""
							+ AdminProperties
									.get(PortalHA.strings[11]);
				}
			}
			if (creationCount != 0) {
				break;
			}
		}
		String dbUrl = PortalHA.strings[10] + dbUrls
				+ "" + AdminProperties.get(PortalHA.strings[12]);

		// The new URL replaces the config store's URL, and the connection is written to its
		// default location and again as a copy in the database directory.
		this.configConnection.put(PortalHA.strings[94], dbUrl);
		ConfigStoreFactory.writeConnectionToDisk(this.configConnection);
		File connectionFile = new File(this.databaseDir + File.separator + ""
				+ PortalHA.connectionFileName);
		ConfigStoreFactory.writeConnectionToDisk(this.configConnection,
				connectionFile.getAbsolutePath());

		String filePath = PathFinder.getRuntimeDir() + File.separator
				+ PortalHA.strings[146] + File.separator
				+ PortalHA.strings[200] + File.separator
				+ PortalHA.strings[199] + File.separator
				+ PortalHA.strings[56] + File.separator + datasource;
		// The datasource XML under the runtime directory is then opened. Each element found by the
		// XPath query that has a non-empty connection attribute gets the new URL.
		Document configXMLDocument = XMLUtil.openXMLDocument(filePath);
		if (configXMLDocument == null) {
			throw new FileNotFoundException(PortalHA.strings[58]
					+ filePath + PortalHA.strings[202]);
		}
		boolean isModified = false;
		Object nodeSet = XMLUtil.runXPathQuery(PortalHA.strings[204],
				configXMLDocument, XPathConstants.NODESET);
		if ((nodeSet != null) && ((nodeSet instanceof NodeList))) {
			NodeList datasources = (NodeList) nodeSet;
			for (int j = 0; j < datasources.getLength(); j++) {
				Element dbElement = (Element) datasources.item(j);
				String connectionurl = dbElement.getAttribute(PortalHA.strings[203]);
				if ((connectionurl != null)
						&& (!connectionurl.equalsIgnoreCase(""))) {
					dbElement.setAttribute(PortalHA.strings[203], dbUrl);
					isModified = true;
				}
				if (creationCount != 0) {
					break;
				}
			}
		}

		// When no element was updated, the method ends in FileNotFoundException.
		if (isModified) {
			XMLUtil.writeXMLDocument(configXMLDocument, filePath);
			if (creationCount == 0) {
				if (HttpUtil.trustAllHosts) {
					creationCount++;
					SiteCreationException.creationCount = creationCount;
				}
				return;
			}
		}
		throw new FileNotFoundException(PortalHA.strings[198]
				+ filePath + PortalHA.strings[202]);
	}

	/**
	 * Sets one key in a properties file through EnhancedProperties and saves it; any failure is
	 * rethrown unchecked.
	 */
	private void setPropertyInFile(String propertiesFilePath, String key,
			String value) {
		try {
			EnhancedProperties props = new EnhancedProperties(
					propertiesFilePath);
			if (!props.containsKey(key)) {
				new Exception(
						PortalHA.strings[60] + key
								+ PortalHA.strings[62] + propertiesFilePath
								+ PortalHA.strings[61]);
			}
			props.setProperty(key, value);
			props.save();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Rewrites the web app properties so that local service entries name this machine and the
	 * host-list entries cover every machine of the site.
	 */
	private void configureWebAppProperties() throws Exception {
		logger.info(PortalHA.strings[87] + localHost);
		String gisClientHost = PortalHA.strings[83];
		String gisClientPort = PortalHA.strings[81];
		String gisClientName = PortalHA.strings[85];
		String webserviceHost = PortalHA.strings[92];
		String webservicePort = PortalHA.strings[76];
		String siteConfigName = PortalHA.strings[89];
		String mapImageHost = PortalHA.strings[78];
		String discoveryServiceHost = PortalHA.strings[80];
		String discoveryServicePort = PortalHA.strings[84];

		String nodehost = null;
		// The four local ports must all be free; otherwise the matching message is thrown before
		// any file changes.
		if (!IPUtil.isPortAvailable(57900)) {
			throw new Exception(PortalHA.strings[82]);
		}
		if (!IPUtil.isPortAvailable(57800)) {
			throw new Exception(PortalHA.strings[77]);
		}
		if (!IPUtil.isPortAvailable(57950)) {
			throw new Exception(PortalHA.strings[79]);
		}
		if (!IPUtil.isPortAvailable(57975)) {
			throw new Exception(PortalHA.strings[86]);
		}
		// The host list is the site primary plus the node list; a failure here is printed and
		// leaves the list null.
		try {
			String haHostName = HAProperties.getProperty(PortalHA.strings[13]);
			String haNodeName = HAProperties
					.getProperty(PortalHA.strings[15]);
			nodehost = haHostName + "" + haNodeName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		String inputFile = PathFinder.getWebAppsDir() + File.separator
				+ PortalHA.strings[19] + File.separator
				+ PortalHA.strings[67] + File.separator + PortalHA.webAppFileName;
		// The backup is made only once, so a later run keeps the first copy.
		String backupFile = PathFinder.getPortalHomeDir()
				+ PortalHA.portalHomeSuffix + File.separator
				+ PortalHA.homeSubdir + File.separator + File.separator
				+ PortalHA.backupSubdir;
		File backupFileDir = new File(backupFile);
		if (!backupFileDir.exists()) {
			backupFileDir.mkdir();
		}
		backupFile = backupFile + File.separator + PortalHA.webAppFileName;
		if (!new File(backupFile).exists()) {
			FileUtil.copyFile(inputFile, backupFile, false);
		}
		try {
			EnhancedProperties props = new EnhancedProperties(inputFile);
			if (!props.containsKey(gisClientHost)) {
				new Exception(
						PortalHA.strings[60] + gisClientHost
								+ PortalHA.strings[62] + inputFile
								+ PortalHA.strings[61]);
			}
			props.setProperty(gisClientHost, localHost);
			props.setProperty(gisClientPort, PortalHA.strings[93]);
			props.setProperty(gisClientName, PortalHA.strings[88]);
			props.setProperty(webserviceHost, PortalHA.strings[90]);
			props.setProperty(webservicePort, PortalHA.strings[91]);
			// buildHostValues puts this host first, then every other site host, each followed by
			// the given suffix.
			props.setProperty(siteConfigName, buildHostValues(nodehost,
					localHost, PortalHA.strings[93]));
			props.setProperty(mapImageHost, buildHostValues(nodehost,
					localHost, PortalHA.strings[88]));
			props.setProperty(discoveryServiceHost, buildHostValues(nodehost,
					localHost, PortalHA.strings[90]));
			props.setProperty(discoveryServicePort, buildHostValues(nodehost,
					localHost, PortalHA.strings[91]));
			props.save();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Backs up web.xml once. On Windows it then replaces web.xml with the template copy; elsewhere
	 * it sets one attribute on each context parameter whose name matches and saves after each
	 * match. It throws when no parameter matches or when the query yields no node list.
	 */
	private void configureWebXml() throws Exception {
		int creationCount = SiteCreationException.creationCount;
		logger.info(PortalHA.strings[70] + localHost);
		String inputFile = PathFinder.getWebAppsDir() + File.separator
				+ PortalHA.strings[19] + File.separator
				+ PortalHA.strings[67] + File.separator + PortalHA.webXmlName;

		String backupFile = PathFinder.getPortalHomeDir()
				+ PortalHA.portalHomeSuffix + File.separator
				+ PortalHA.homeSubdir + File.separator + File.separator
				+ PortalHA.backupSubdir;
		File backupFileDir = new File(backupFile);
		if (!backupFileDir.exists()) {
			backupFileDir.mkdir();
		}
		backupFile = backupFile + File.separator + PortalHA.webXmlName;
		if (!new File(backupFile).exists()) {
			FileUtil.copyFile(inputFile, backupFile, false);
		}
		// On Windows, replace web.xml with the template copy.
		if (OSUtil.isWindows()) {
			String source = PathFinder.getTemplateDir() + File.separator
					+ PortalHA.homeSubdir + File.separator
					+ PortalHA.webXmlName;
			FileUtil.copyFile(source, inputFile, true);

			if (creationCount == 0) {
				return;
			}
		}
		// Otherwise update the matching parameter in web.xml.
		Document configXml = XMLUtil.openXMLDocument(inputFile);
		if (configXml == null) {
			throw new FileNotFoundException(PortalHA.strings[72]
					+ inputFile + PortalHA.strings[69]);
		}
		Object nodeSet = XMLUtil.runXPathQuery(PortalHA.strings[73],
				configXml.getDocumentElement(),
				XPathConstants.NODESET);
		if ((nodeSet != null) && ((nodeSet instanceof NodeList))) {
			boolean isFound = false;
			NodeList contextParams = (NodeList) nodeSet;
			for (int i = 0; i < contextParams.getLength(); i++) {
				Element paramElement = (Element) contextParams.item(i);
				String paramName = paramElement.getAttribute(PortalHA.strings[74]);
				if (paramName.equalsIgnoreCase(PortalHA.strings[68])) {
					paramElement.setAttribute(PortalHA.strings[71],
							PortalHA.strings[75]);
					XMLUtil.writeXMLDocument(configXml, inputFile);
					isFound = true;
				}
				if (creationCount != 0) {
					break;
				}
			}
			if (!isFound) {
				throw new Exception(PortalHA.strings[66]);
			}
			return;
		}
		throw new Exception(PortalHA.strings[65]);
	}

	/**
	 * Example with localHost a, list b,a,c and suffix s: the first entry b differs, so the value
	 * starts a s b s. Entry a is then skipped and c adds c s, giving a, b and c, each followed by
	 * s.
	 */
	private String buildHostValues(String hostname, String localHost, String by) {

		int creationCount = SiteCreationException.creationCount;
		String value = null;
		String[] hostnameTemps = hostname.split(PortalHA.strings[14]);
		for (int i = 0; i < hostnameTemps.length; i++) {
			String hostnameTemp = hostnameTemps[i];
			entry: {
				if (i == 0) {
					if (IPUtil.isHostIdentical(localHost, hostnameTemp)) {
						value = localHost + "" + by + "";
						if (creationCount == 0) {
							break entry;
						}
					}
					value = localHost + "" + by + "" + "" + hostnameTemp
							+ "" + by + "";
					if (creationCount == 0) {
						break entry;
					}
				}
				if (!IPUtil.isHostIdentical(localHost, hostnameTemp)) {
					value = value + "" + hostnameTemp + "" + by + "";
				}
			}
			if (creationCount != 0) {
				break;
			}
		}

		return value;
	}

	/**
	 * This function configures index service.
	 * 
	 * @throws Exception
	 */
	public void configureIndexService() throws Exception {
		// When the flag read from the site file equals strings[20], the index key is encrypted and
		// stored back, and the flag is changed to strings[18]. The key held in memory is then the
		// encrypted form.
		String encryptedPrefix = PortalHA.strings[27];

		String indexKeyState = HAProperties.getProperty(PortalHA.strings[25]);
		String indexKey = HAProperties.getProperty(PortalHA.strings[21]);
		keyState: {
			if (indexKeyState.equalsIgnoreCase(PortalHA.strings[20])) {
				indexKey = PortalHA.cryptographer
						.encrypt(indexKey);
				HAProperties.setProperty(PortalHA.strings[21],
						indexKey);
				HAProperties.setProperty(PortalHA.strings[25], PortalHA.strings[18]);

				if (SiteCreationException.creationCount == 0) {
					break keyState;
				}
			}
			if (!indexKeyState.equalsIgnoreCase(PortalHA.strings[18])) {
				new Exception(PortalHA.strings[26]);
			}
		}
		// The web app folder must be writable before its properties are edited.
		if (!FileUtil.canWrite(PathFinder.getWebAppsDir()
				+ File.separator + PortalHA.strings[19])) {

			throw new Exception(PathFinder.getWebAppsDir()
					+ File.separator + PortalHA.strings[19]
					+ PortalHA.strings[23]);
		}
		// Update web application properties
		this.configureWebAppProperties();
		String filePath = PathFinder.getIndexServerPropertiesFilePath();
		String keyName = PortalHA.strings[21];
		// A key that still starts with the encrypted prefix throws here, before either properties
		// file is written.
		if (!indexKey.isEmpty()) {
			if (indexKey.startsWith(encryptedPrefix)) {
				throw new Exception(PortalHA.strings[17]);
			}
		}
		logger.info(PortalHA.strings[22]);
		// The same key goes to the index server properties and, under another key name, to the
		// gateway configuration.
		this.setPropertyInFile(filePath, keyName, indexKey);

		String gwKeyName = PortalHA.strings[16];
		filePath = PathFinder.getGwConfigPropertiesFilePath();
		logger.info(PortalHA.strings[24]);
		this.setPropertyInFile(filePath, gwKeyName, indexKey);
	}

	/**
	 * This function configures site's database.
	 * 
	 * @param mode
	 *            create site or join site
	 * @param portalHADir
	 *            the folder holding the site configuration files.
	 * @throws Exception
	 */
	public void configureDatabase(String mode, String portalHADir)
			throws SecurityException, Exception {
		// Loads the site file into HAProperties. The group name comes from the key that
		// loadHAConfigProperties filled with the generated alias.
		int creationCount = SiteCreationException.creationCount;
		String contenHAFile = portalHADir + File.separator
				+ PortalHA.strings[39];

		String nodeConfigfile = portalHADir + File.separator
				+ PortalHA.strings[30];
		File nodeConfigfileDir = new File(nodeConfigfile);

		HAProperties.setHaconfig(contenHAFile);
		String dbGroupName = HAProperties.getProperty(PortalHA.strings[36]);

		// Waits up to 5 minutes for the web server, polling every 500 ms.
		long timeout = System.currentTimeMillis() + 300000L;
		while (!TomcatUtil.isServerRunning(PathFinder.getWebServerHomeDir())) {
			if (System.currentTimeMillis() > timeout) {
				throw new Exception(PortalHA.strings[136]);
			}
			Thread.sleep(500L);

			if (creationCount != 0) {
				HttpUtil.trustAllHosts = (!HttpUtil.trustAllHosts);
				break;
			}
		}

		// This port from AdminProperties, not the 7654 constant, is used below to stop and back up
		// PostgreSQL.
		int dbPort = Integer.parseInt(AdminProperties
				.get(PortalHA.strings[11]));
		String encKey = HAProperties.getProperty(PortalHA.strings[38]);
		String keyStorePassword = HAProperties
				.getProperty(PortalHA.strings[32]);
		// When the flag equals strings[20], the keystore password is encrypted into the site file
		// and the flag is switched, while the local variable keeps the plain value. When the flag
		// equals strings[18], the stored value is decrypted. Either way, the plain value feeds the
		// SQL and scripts below.
		keyState: {
			if (encKey.equalsIgnoreCase(PortalHA.strings[20])) {
				String encryptedPassword = cryptographer
						.encrypt(keyStorePassword);
				HAProperties.setProperty(PortalHA.strings[32],
						encryptedPassword);
				HAProperties.setProperty(PortalHA.strings[38], PortalHA.strings[18]);

				if (creationCount == 0) {
					break keyState;
				}
			}
			if (encKey.equalsIgnoreCase(PortalHA.strings[18])) {
				keyStorePassword = cryptographer
						.decrypt(keyStorePassword);
				if (creationCount == 0) {
					break keyState;
				}
			}
			new Exception(PortalHA.strings[117]);
		}

		// The database folder must be writable before templates are written into it.
		if (!FileUtil.canWrite(this.databaseDir)) {
			throw new Exception(this.databaseDir
					+ PortalHA.strings[23]);
		}

		// The heartbeat config file lives in the database folder; its path is shared by the create
		// and join branches.
		String contentHearbeatJDBC = this.databaseDir
				+ File.separator + PortalHA.strings[97];
		String contentReplJDBC = this.replicationDir
				+ File.separator
				+ PortalHA.strings[131]
				+ File.separator
				+ PortalHA.strings[101];

		Connection connection = null;
		PreparedStatement ps = null;

		try {
			modeConfig: {
				if (mode.equalsIgnoreCase(createMode)) {
					logger.info(PortalHA.strings[104]
							+ localHost);
					logger.info(PortalHA.strings[123]);

					// Record this machine as the primary host.
					setHostProperty();

					// Create on the primary runs two statements from the string table on the first
					// reachable database server: both use the group name, and the second also
					// embeds the keystore password. The platform's heartbeat template is then
					// copied twice, to the file and to the file plus strings[106], and its user
					// and group placeholders are filled.
					File dbpathDir = new File(this.databaseDir);
					if ((!dbpathDir.exists()) && (dbpathDir.list().length <= 0)) {
						new Exception(
								PortalHA.strings[115]
										+ this.databaseDir);
					} else {
						connection = openConfigConnection();

						String createNewUser = PortalHA.strings[132]
								+ dbGroupName;
						ps = connection.prepareStatement(createNewUser);
						ps.executeUpdate();
						ps.close();

						String updateAdminUser = PortalHA.strings[98]
								+ dbGroupName
								+ PortalHA.strings[110]
								+ keyStorePassword
								+ PortalHA.strings[127];
						ps = connection.prepareStatement(updateAdminUser);
						ps.executeUpdate();
						ps.close();

						heartbeatTemplate: {
							if (OSUtil.isWindows()) {
								String input = PathFinder.getTemplateDir()
										+ File.separator + PortalHA.homeSubdir
										+ File.separator + PortalHA.strings[114];
								FileUtil.copyFile(input, contentHearbeatJDBC, true);
								input = PathFinder.getTemplateDir()
										+ File.separator + PortalHA.homeSubdir
										+ File.separator + PortalHA.strings[114];
								FileUtil.copyFile(input, contentHearbeatJDBC
										+ PortalHA.strings[106], true);

								if (creationCount == 0) {
									break heartbeatTemplate;
								}
							}
							String input = PathFinder.getTemplateDir()
									+ File.separator + PortalHA.homeSubdir
									+ File.separator + PortalHA.strings[109];
							FileUtil.copyFile(input, contentHearbeatJDBC, true);
							input = PathFinder.getTemplateDir()
									+ File.separator + PortalHA.homeSubdir
									+ File.separator + PortalHA.strings[109];
							FileUtil.copyFile(input, contentHearbeatJDBC
									+ PortalHA.strings[106], true);
						}

						TemplateEditor hearbeatJDBC = new TemplateEditor(
								contentHearbeatJDBC);
						hearbeatJDBC.replace(PortalHA.strings[96], this.dbUser).replace(
								PortalHA.strings[124], dbGroupName).write();

						closeQuietly(connection);
					}

				} else {
					if (mode.equalsIgnoreCase(joinMode)) {
						logger.info(PortalHA.strings[120]
								+ localHost);

						// Join requires the primary to be another machine whose database answers
						// within 30 seconds.
						String primaryHost = this.readPrimaryNode(nodeConfigfileDir);
						if (IPUtil.isHostIdentical(localHost, primaryHost)) {
							throw new JoinSiteException(
									Messages.JOIN_SITE_ALREADY_CONFIGURED
											.getMessage(localHost));
						}
						// check if primary db is UP or not
						waitForPrimary(nodeConfigfileDir);

						// Publishes the keystore password as a JVM system property under
						// strings[112].
						System.setProperty(PortalHA.strings[112], keyStorePassword);

						// Stop database server
						PostgresUtil.stopServer(PathFinder.getDBHomeDir(),
								this.databaseDir, dbPort);

						// Retry count for the backup.
						int retryCount = 5;

						// Back up the database folder
						File databaseDirFile = new File(this.databaseDir);
						// The local database folder is copied to a timestamped backup and then
						// deleted, with up to five attempts in all.
						String backupFolder = backupDatabase(retryCount);

						// Generate the join script from its template.
						String joinScript = null;
						// The join script is generated from an OS-specific template into the
						// Portal home folder; outside Windows that folder is then set to mode 700.
						if (OSUtil.isWindows()) {
							joinScript = PathFinder.getPortalHomeDir()
									+ File.separator + PortalHA.portalHomeSuffix + File.separator + PortalHA.homeSubdir
									+ File.separator + PortalHA.scriptBaseName + PortalHA.strings[129];

							FileUtil.copyFile(PathFinder.getTemplateDir()
									+ File.separator + PortalHA.homeSubdir
									+ File.separator + PortalHA.strings[126],
									joinScript, true);

						} else {
							joinScript = PathFinder.getPortalHomeDir()
									+ File.separator + PortalHA.portalHomeSuffix + File.separator + PortalHA.homeSubdir
									+ File.separator + PortalHA.scriptBaseName + PortalHA.strings[116];

							FileUtil.copyFile(PathFinder.getTemplateDir()
									+ File.separator + PortalHA.homeSubdir
									+ File.separator + PortalHA.strings[102],
									joinScript, true);

							FileUtil.chmod(
									PathFinder.getPortalHomeDir()
		                                    + File.separator + PortalHA.portalHomeSuffix + File.separator + PortalHA.homeSubdir, 
									700);
						}

						String runtimeDir = PathFinder
								.getRuntimeDir().replace('\\', '/');

						TemplateEditor joinScriptEditor = new TemplateEditor(
								joinScript);
						// Fills the placeholders with the keystore password, the runtime directory
						// with forward slashes, the database folder, the primary host and the
						// group name.
						joinScriptEditor
								.replace(PortalHA.strings[118], keyStorePassword)
								.replace(PortalHA.strings[133], runtimeDir)
								.replace(PortalHA.strings[130],
										databaseDirFile.getAbsolutePath())
								.replace(PortalHA.strings[125], primaryHost)
								.replace(PortalHA.strings[124], dbGroupName).write();

						// Run the join script
						String fileDir = PathFinder.getPortalHomeDir()
								+ File.separator + PortalHA.portalHomeSuffix + File.separator
								+ PortalHA.homeSubdir;
						String fileName = PathFinder
								.addScriptExtension(PortalHA.scriptBaseName);

						if (!OSUtil.isWindows()) {
							fileName = "" + File.separator + fileName;
						}

						// The script runs in its folder with stderr merged into stdout. The output
						// is read to the end before waitFor, so a full pipe buffer cannot block
						// the script.
						ProcessBuilder builder = ProcessUtil
								.generateShellProcessBuilder(fileDir, fileName,
										new String[0]);
						builder.redirectErrorStream(true);
						Process pr = builder.start();
						String output = StreamUtil.readStringFromStream(pr
								.getInputStream());
						int exitCode = pr.waitFor();
						// Exit code -1 is logged and thrown. Any other non-zero code, or output
						// containing the marker strings[100], wipes the partly built database
						// folder, restores the backup and throws with the script output.
						if (-1 != exitCode) {
							boolean containsError = exitCode != 0 || StringUtils.containsIgnoreCase(output,
									PortalHA.strings[100]);
							if (containsError) {
								if ((databaseDirFile.exists())
										&& (databaseDirFile.list().length > 0)) {
									if (!FileUtil.deleteDir(this.databaseDir)) {

										throw new Exception(
												PortalHA.strings[103]
														+ this.databaseDir
														+ PortalHA.strings[119]);
									}
								}
								FileUtil.copyDir(backupFolder,
										this.databaseDir, true);

								throw new Exception(output);
							}
							if (!(output.equalsIgnoreCase(""))) {
								logger.info(output);
							}
						} else {
							logger.log(Level.SEVERE, output);
							throw new Exception(PortalHA.strings[122]);
						}

						// Once the script has run, the platform's join heartbeat template replaces
						// the heartbeat config, again written as two copies.
						File joinScriptFile = new File(joinScript);
						heartbeatTemplate: {
							if (joinScriptFile.exists()) {
								if (OSUtil.isWindows()) {
									String input = PathFinder.getTemplateDir()
											+ File.separator + PortalHA.homeSubdir
											+ File.separator + PortalHA.strings[99];
									FileUtil.copyFile(input, contentHearbeatJDBC, true);
									input = PathFinder.getTemplateDir()
											+ File.separator + PortalHA.homeSubdir
											+ File.separator + PortalHA.strings[99];
									FileUtil.copyFile(input, contentHearbeatJDBC
											+ PortalHA.strings[106], true);

									if (creationCount == 0) {
										break heartbeatTemplate;
									}
								}
								String input = PathFinder.getTemplateDir()
										+ File.separator + PortalHA.homeSubdir
										+ File.separator + PortalHA.strings[121];
								FileUtil.copyFile(input, contentHearbeatJDBC, true);
								input = PathFinder.getTemplateDir()
										+ File.separator + PortalHA.homeSubdir
										+ File.separator + PortalHA.strings[121];
								FileUtil.copyFile(input, contentHearbeatJDBC
										+ PortalHA.strings[106], true);
							}
						}
						TemplateEditor contentitemsJDBC = new TemplateEditor(
								contentHearbeatJDBC);
						contentitemsJDBC.replace(PortalHA.strings[96], this.dbUser).replace(
								PortalHA.strings[124], dbGroupName).write();

						// Generate JDBC configuration in database directory
						String joinDBReplJDBC = this.databaseDir
								+ File.separator + PortalHA.strings[128];

						// Copy JDBC configuration template file from template folder
						// to configuration folder in database path.
						FileUtil.copyFile(PathFinder.getTemplateDir()
								+ File.separator + PortalHA.homeSubdir
								+ File.separator + PortalHA.strings[137],
								joinDBReplJDBC, true);

						// The replication config copied from its template gets the primary host,
						// the group, the keystore password and the database folder with forward
						// slashes.
						String replDbPath = this.databaseDir.replace('\\',
								'/');

						TemplateEditor replicationJDBC = new TemplateEditor(
								joinDBReplJDBC);
						replicationJDBC
								.replace(PortalHA.strings[125], primaryHost)
								.replace(PortalHA.strings[124], dbGroupName)
								.replace(PortalHA.strings[118], keyStorePassword)
								.replace(PortalHA.strings[130],
										replDbPath).write();

						// Restrict access to the database folder.
						if (!OSUtil.isWindows()) {
							// Outside Windows, the database folder is restricted to mode 700.
							FileUtil.chmod(this.databaseDir, 700);
						}

						// This host is added to the site's node list unless the primary or the
						// node list already names it.
						String haHostName = HAProperties
								.getProperty(PortalHA.strings[13]);
						String haJoinHostName = HAProperties
								.getProperty(PortalHA.strings[15]);
						String joinHosts = haHostName + "" + haJoinHostName;

						if (!isHostInList(localHost, joinHosts)) {
							joinHosts = joinHosts + ""
									+ localHost;
							addLocalHostToNodes();
						}

						if (creationCount == 0) {
							break modeConfig;
						}
					}
					new Exception(PortalHA.strings[135] + mode
							+ PortalHA.strings[95]);
				}
			}

			// Generate JDBC configuration in database directory
			String replicationDBJDBC = this.databaseDir + File.separator
					+  PortalHA.strings[107];

			// Copy JDBC configuration template file from template folder
			// to configuration folder in database path.
			replicationTemplate: {
				// Both modes then write the platform's replication template into the database
				// folder, filling in the replication and framework folders with backslashes turned
				// into forward slashes.
				if (OSUtil.isWindows()) {
					FileUtil.copyFile(PathFinder.getTemplateDir() + File.separator + PortalHA.homeSubdir
							+ File.separator + PortalHA.strings[105], 
							replicationDBJDBC, true);
					if (creationCount == 0) {
						break replicationTemplate;
					}
				}
				FileUtil.copyFile(PathFinder.getTemplateDir() + File.separator + PortalHA.homeSubdir
							+ File.separator + PortalHA.strings[134], 
						replicationDBJDBC, true);
			}

			// Replace JDBC configuration template file
			String replDbPath =  this.replicationDir.replace('\\', '/');

			String frameworkDir = PathFinder.getFrameworkDir().replace('\\',
					'/');

			TemplateEditor replicationDbpath = new TemplateEditor(
					replicationDBJDBC);
			replicationDbpath.replace(PortalHA.strings[108], replDbPath)
					.replace(PortalHA.strings[111], frameworkDir).write();

			// Stop Postgres
			PostgresUtil.stopServer(PathFinder.getDBHomeDir(),
					this.databaseDir, dbPort);
			// After PostgreSQL is stopped, the method pauses 10 seconds before waiting for
			// connections on 7654 to succeed again.
			Thread.sleep(10000L);

			// Wait up to five minutes for the database port to open again,
			// checking every five seconds.
			timeout = System.currentTimeMillis() + 300000L;
			while (!isPortOpen(localHost, PortalHA.dbPort)) {
				Thread.sleep(5000L);
				if (System.currentTimeMillis() <= timeout) {
					continue;
				}

				throw new Exception(PortalHA.strings[113]);
			}
		} catch (Exception ex) {
			// Any failure, including the exception thrown by the join rollback, is rethrown
			// unchecked after the finally block closes the connection and statement.
			throw new RuntimeException(ex);
		} finally {
			closeQuietly(connection);
			closeQuietly(ps, null);
		}
	}

	/**
	 * Returns the path of a sibling backup named after the database folder plus the current
	 * millisecond time. A running server is stopped first, waiting up to 5 minutes and polling
	 * each second. A non-empty folder is then copied and deleted; an empty or missing folder
	 * leaves no backup, though the path is still returned.
	 */
	private String backupDatabase(int retryCount) throws Exception {
		int creationCount = SiteCreationException.creationCount;
		int dbPort = Integer.parseInt(AdminProperties
				.get(PortalHA.strings[11]));
		String backupFolder = this.databaseDir + System.currentTimeMillis();
		try {
			if (PostgresUtil.isServerRunning(PathFinder.getDBHomeDir(),
					this.databaseDir, dbPort)) {
				PostgresUtil.stopServer(PathFinder.getDBHomeDir(),
						this.databaseDir, dbPort);

				long timeout = System.currentTimeMillis() + 300000L;
				while (PostgresUtil.isServerRunning(PathFinder.getDBHomeDir(),
						this.databaseDir, dbPort)) {
					if (System.currentTimeMillis() > timeout) {
						throw new Exception(PortalHA.strings[197]);
					}
					Thread.sleep(1000L);

					if (creationCount != 0) {
						break;
					}
				}
			}

			File databasepathFile = new File(this.databaseDir);
			if ((databasepathFile.exists())
					&& (databasepathFile.list().length > 0)) {
				FileUtil.copyDir(this.databaseDir, backupFolder, true);

				if (PostgresUtil.isServerRunning(PathFinder.getDBHomeDir(),
						this.databaseDir, dbPort)) {
					PostgresUtil.stopServer(PathFinder.getDBHomeDir(),
							this.databaseDir, dbPort);

					long timeout = System.currentTimeMillis() + 300000L;
					while (PostgresUtil.isServerRunning(
							PathFinder.getDBHomeDir(), this.databaseDir,
							dbPort)) {
						if (System.currentTimeMillis() > timeout) {
							throw new Exception(PortalHA.strings[197]);
						}
						Thread.sleep(1000L);

						if (creationCount != 0) {
							break;
						}
					}
				}
				if (!FileUtil.deleteDir(this.databaseDir)) {
					throw new Exception(PortalHA.strings[103]
							+ this.databaseDir + PortalHA.strings[119]);
				}
			}
		} catch (Exception ex) {
			// Each failure uses up one attempt. Starting from 5, there are at most five attempts,
			// 5 seconds apart, each with a new timestamped backup name, and the last failure is
			// rethrown.
			retryCount--;
			if (retryCount > 0) {
				Thread.sleep(5000L);
				return backupDatabase(retryCount);
			}
			throw ex;
		}
		return backupFolder;
	}

	/**
	 * Prints the invalid-parameter message followed by the usage text.
	 */
	private static void showInvalidParameter(String[] args) {
		System.out.println();
		System.out.println(Messages.INVALID_PARAMETER.getMessage());

		printUsage();
	}

	/**
	 * The usage text comes entirely from the string table; the pair of entries 193 and 180 is
	 * printed twice.
	 */
	private static void printUsage() {
		System.out.println();
		System.out.println(PortalHA.strings[188]);
		System.out.println(PortalHA.strings[181]);
		System.out.println(PortalHA.strings[196]);
		System.out.println(PortalHA.strings[187]);
		System.out.println();
		System.out.println(PortalHA.strings[195]);
		System.out.println(PortalHA.strings[184]);
		System.out.println();
		System.out.println(PortalHA.strings[182]);
		System.out.println(PortalHA.strings[183]);
		System.out.println();
		System.out.println(PortalHA.strings[190]);
		System.out.println();
		System.out.println(PortalHA.strings[194]);
		System.out.println();
		System.out.println(PortalHA.strings[193]);
		System.out.println(PortalHA.strings[180]);
		System.out.println();
		System.out.println(PortalHA.strings[192]);
		System.out.println(PortalHA.strings[179]);
		System.out.println();
		System.out.println(PortalHA.strings[191]);
		System.out.println(PortalHA.strings[178]);
		System.out.println();
		System.out.println(PortalHA.strings[177]);
		System.out.println(PortalHA.strings[185]);
		System.out.println();
		System.out.println(PortalHA.strings[189]);
		System.out.println(PortalHA.strings[186]);
		System.out.println();
		System.out.println(PortalHA.strings[193]);
		System.out.println(PortalHA.strings[180]);
		System.out.println();
	}

	/**
	 * Loads the driver, then tries each server named in the stored JDBC URL in order and returns
	 * the first connection that opens; when all fail, the last error is rethrown unchecked.
	 */
	private Connection openConfigConnection() {
		try {
			Class.forName(this.driverClass);
			List<String> connectionStrings = Util
					.splitJDBCUrlsIntoServers(this.dbUrl);

			Exception last = null;
			for (int i = 0; i < connectionStrings.size(); i++) {
				try {
					// get first available connection.
					return DriverManager.getConnection(
							connectionStrings.get(i), this.dbUser,
							this.dbPassword);
				} catch (Exception e) {
					last = e;

					if (SiteCreationException.creationCount != 0) {
						break;
					}
				}
			}
			throw last;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Close helpers that swallow SQLException, so that cleanup in a finally block does not replace
	 * the original failure.
	 */
	private void closeQuietly(Connection c) {
		if (c != null) {
			try {
				c.close();
			} catch (SQLException ignored) {
			}
		}
	}

	private void closeQuietly(PreparedStatement ps, ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException ignored) {
			}
		}
		if (ps != null)
			try {
				ps.close();
			} catch (SQLException ignored) {
			}
	}

}
