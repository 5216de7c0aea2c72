/*
 * Carries keystore settings for HTTPS connectors from one Tomcat server.xml into another, using
 * dom4j. readValues scans the source's Connector elements and collects, under fixed keys in a
 * Properties object, the keystore file, password and optional type for port 443, plus an optional
 * alias for port 8343. writeValues parses the target, sets the matching attributes on its own 443
 * and 8343 connectors from those keys and rewrites the file. Both methods read XML through parse,
 * so readValues runs first and its result is passed to writeValues.
 */
package com.belnovia.util;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class XmlWorker {

	/**
	 * Manual driver: args[0] is read and its properties are printed; with a second argument, that
	 * file is rewritten in place from them and the resulting document is pretty-printed to
	 * standard output.
	 */
	public static void main(String[] args) throws MigrationException, IOException {

		File testFile = new File(args[0]);
		XmlWorker xw = new XmlWorker();
		Properties testProperties = xw.readValues(testFile);

		System.out.println(testProperties);

		if (args.length > 1) {
			File outFile = new File(args[1]);
			Document result = xw.writeValues(outFile, testProperties);

			OutputFormat format = OutputFormat.createPrettyPrint();

			XMLWriter writer = new XMLWriter(System.out, format);
			writer.write(result);
		}

	}

	/**
	 * A new SAXReader is built on each call, so the feature settings apply only to this read; a
	 * SAXException from setFeature is rewrapped as DocumentException so callers handle a single
	 * type.
	 */
	public Document parse(URL url) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			/* Do not resolve external entities or external DTDs. */
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new DocumentException("Could not configure XML parser", e);
		}
		return reader.read(url);
	}

	public Properties readValues(File sourceXmlFile) throws MigrationException {

		Properties properties = new Properties();
		try {

			Document sourceDoc = parse(sourceXmlFile.toURI().toURL());
			// Matches Connector children of Service children of a Server element at any depth;
			// connectors on ports other than 80, 443 and 8343 match no branch and are ignored.
			List<Node> list = sourceDoc.selectNodes("//Server/Service/Connector");

			for (Iterator<Node> it = list.iterator(); it.hasNext();) {

				Node node = it.next();

				// A Connector without a port attribute makes attribute return null and throws
				// NullPointerException, which the catch below does not turn into
				// MigrationException.
				if (((Element) node).attribute("port").getValue().equals("80")) {
					// Do nothing.
					continue;

				} else if (((Element) node).attribute("port").getValue().equals("443")) {
					/*
					 * Get certificate configuration details.
					 */
					String type = null;

					String cert;
					String pass;

					// Without SSLHostConfig, the keystore attributes are read from the Connector
					// itself, and keystoreType may be left out. Without a type, as with
					// SSLHostConfig, the target keeps its own.
					if (((Element) node).element("SSLHostConfig") == null) {
						/*
						 * Non-standard configuration. We'll just check for known/common use cases.
						 */

						Migrator.printStatus(2, "Tomcat",
								"WARNING: Non-standard server.xml detected.  Manual changes may be needed.");

						cert = ((Element) node).attribute("keystoreFile").getValue();

						pass = ((Element) node).attribute("keystorePass").getValue();

						// attributeValue returns null when the attribute is absent, unlike the
						// attribute(...).getValue() calls above, which need it to exist.
						type = ((Element) node).attributeValue("keystoreType");

					} else {
						cert = ((Element) node).element("SSLHostConfig").element("Certificate")
								.attribute("certificateKeystoreFile").getValue();

						pass = ((Element) node).element("SSLHostConfig").element("Certificate")
								.attribute("certificateKeystorePassword").getValue();
					}

					// With several 443 connectors the last one read wins, since setProperty
					// overwrites. Example: certificateKeystoreFile="conf/k.jks" inside
					// SSLHostConfig gives httpsCert conf/k.jks and no httpsType.
					properties.setProperty("httpsCert", cert);
					properties.setProperty("httpsCertPass", pass);
					if (type != null) {
						properties.setProperty("httpsType", type);
					}

				} else if (((Element) node).attribute("port").getValue().equals("8343")) {
					// This port requires SSLHostConfig/Certificate with the keystore file and
					// password; the alias and type may be left out.
					String cert = ((Element) node).element("SSLHostConfig").element("Certificate")
							.attribute("certificateKeystoreFile").getValue();

					String pass = ((Element) node).element("SSLHostConfig").element("Certificate")
							.attribute("certificateKeystorePassword").getValue();

					String alias = ((Element) node).element("SSLHostConfig").element("Certificate")
							.attributeValue("certificateKeyAlias");

					String type = ((Element) node).element("SSLHostConfig").element("Certificate")
							.attributeValue("certificateKeystoreType");

					// Only cert and password are required here; an absent alias or type leaves its
					// key unset, which writeValues then applies to the target's attributes.
					properties.setProperty("wcrCert", cert);
					properties.setProperty("wcrCertPass", pass);
					if (alias != null) {
						properties.setProperty("wcrAlias", alias);
					}
					if (type != null) {
						properties.setProperty("wcrType", type);
					}
				}

			}
			return properties;

		} catch (DocumentException | MalformedURLException e) {
			throw new MigrationException("Error processing tomcat source configuration", e);
		}

	}

	/**
	 * The target must already be a server.xml whose 443 and 8343 connectors hold
	 * SSLHostConfig/Certificate elements; its connectors are changed in memory, and then the whole
	 * document replaces the file.
	 */
	public Document writeValues(File targetXmlFile, Properties sourceValues) throws MigrationException {
		try {
			Document targetDoc = parse(targetXmlFile.toURI().toURL());
			List<Node> list = targetDoc.selectNodes("//Server/Service/Connector");

			for (Iterator<Node> it = list.iterator(); it.hasNext();) {

				Node node = it.next();

				if (((Element) node).attribute("port").getValue().equals("80")) {
					// Do nothing.
					continue;
				}
				// The 443 values are applied whether or not the source supplied httpsCert.
				if (((Element) node).attribute("port").getValue().equals("443")) {
					// Set the https cert
					((Element) node).element("SSLHostConfig").element("Certificate")
							.attribute("certificateKeystoreFile").setValue(sourceValues.getProperty("httpsCert"));

					// Set the cert password
					((Element) node).element("SSLHostConfig").element("Certificate")
							.attribute("certificateKeystorePassword")
							.setValue(sourceValues.getProperty("httpsCertPass"));

					if (sourceValues.getProperty("httpsType") != null) {
						// Set the type
						((Element) node).element("SSLHostConfig").element("Certificate")
								.addAttribute("certificateKeystoreType", sourceValues.getProperty("httpsType"));
					}
				}
				// A source without an 8343 connector leaves the target's as it is.
				if (((Element) node).attribute("port").getValue().equals("8343")
						&& sourceValues.getProperty("wcrCert") != null) {
					// Set the https cert
					((Element) node).element("SSLHostConfig").element("Certificate")
							.attribute("certificateKeystoreFile").setValue(sourceValues.getProperty("wcrCert"));

					// Set the cert password
					((Element) node).element("SSLHostConfig").element("Certificate")
							.attribute("certificateKeystorePassword").setValue(sourceValues.getProperty("wcrCertPass"));

					// An alias or type the source leaves out is removed from the target.
					((Element) node).element("SSLHostConfig").element("Certificate")
							.addAttribute("certificateKeyAlias", sourceValues.getProperty("wcrAlias"));

					((Element) node).element("SSLHostConfig").element("Certificate")
							.addAttribute("certificateKeystoreType", sourceValues.getProperty("wcrType"));
				}
			}
			/* Write document to file. */
			OutputFormat format = OutputFormat.createPrettyPrint();

			// newOutputStream truncates the target before writing, so the file's old content is
			// replaced by the pretty-printed document; close flushes and closes the stream.
			XMLWriter writer = new XMLWriter(java.nio.file.Files.newOutputStream(targetXmlFile.toPath()), format);
			writer.write(targetDoc);
			writer.close();

			// Returned so main can print what was written.
			return targetDoc;
		} catch (DocumentException | IOException e) {
			throw new MigrationException("Error processing tomcat source configuration", e);
		}

	}

}
