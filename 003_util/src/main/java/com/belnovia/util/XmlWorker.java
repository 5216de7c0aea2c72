/*
 * Moves Tomcat connector keystore settings from one server.xml to another. readValues collects the
 * keystore file and password of the port 443 connector, and the file, password, optional alias and
 * optional type of the port 8343 connector, into Properties. writeValues reads the same keys back,
 * sets them on the matching connectors of the target file, and rewrites that file pretty-printed.
 * Unpacker calls readValues on the extracted backup and then writeValues on the live
 * configuration.
 */
package com.belnovia.util;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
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
	 * Command-line harness: prints the values read from args[0]; if args[1] is given, that file is
	 * rewritten with those values and the resulting document is printed.
	 */
	public static void main(String[] args) throws MigrationException, IOException {
		File testFile = new File(args[0]);
		XmlWorker xw = new XmlWorker();
		Properties testProperties = xw.readValues(testFile);
		System.out.println(testProperties);
		if (args.length  > 1) {
			File outFile = new File(args[1]);
			Document result = xw.writeValues(outFile, testProperties);
			OutputFormat format = OutputFormat.createPrettyPrint();
	        XMLWriter writer = new XMLWriter(System.out, format);	
	        writer.write(result);
		}
	}
	
	/**
	 * Loading of external general entities, external parameter entities and external DTDs is
	 * turned off before reading; a rejected feature is rethrown as DocumentException, so callers
	 * handle a single exception type.
	 */
	public Document parse(URL url) throws DocumentException {
		SAXReader reader = new SAXReader();
		//do not resolve external entities or DTDs
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new DocumentException(e.getMessage(), e);
		}
		return reader.read(url);
	}
	
	public Properties readValues(File sourceXmlFile) throws MigrationException {

		Properties properties = new Properties();
		try {
			Document sourceDoc = parse(sourceXmlFile.toURI().toURL());
			
			// Matches each Connector that sits under a Service inside a Server element.
			List<Node> list = sourceDoc.selectNodes( "//Server/Service/Connector" );
			
			for (Node node : list) {	
				
				//Ignore port 80
				if (((Element) node).attribute("port").getValue().equals("80")) {
					continue;		
				//Save HTTPS keystore values			
				} else if (((Element) node).attribute("port").getValue().equals("443")) {
					
					// Requires SSLHostConfig and Certificate children that both carry the keystore
					// file and password attributes. If two 443 connectors exist, the later one's
					// values overwrite the earlier ones.
					String cert = ((Element) node).element("SSLHostConfig").element("Certificate").attribute("certificateKeystoreFile").getValue();
					String pass = ((Element) node).element("SSLHostConfig").element("Certificate").attribute("certificateKeystorePassword").getValue();
					properties.setProperty("httpsCert", cert);
					properties.setProperty("httpsCertPass", pass);
					
				//Save WCR keystore values
				} else if (((Element) node).attribute("port").getValue().equals("8343")) {
					
					String cert = ((Element) node).element("SSLHostConfig").element("Certificate").attribute("certificateKeystoreFile").getValue();
					String pass = ((Element) node).element("SSLHostConfig").element("Certificate").attribute("certificateKeystorePassword").getValue();
					// attributeValue returns null for a missing attribute, so alias and type are
					// stored only when present, and writeValues then removes them from the target.
					String alias = ((Element) node).element("SSLHostConfig").element("Certificate").attributeValue("certificateKeyAlias");
					String type = ((Element) node).element("SSLHostConfig").element("Certificate").attributeValue("certificateKeystoreType");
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
		} catch (DocumentException | MalformedURLException e) {
			throw new MigrationException("Error processing tomcat source configuration", e);
		}
		return properties;
	}
	
	public Document writeValues(File targetXmlFile, Properties sourceValues) throws MigrationException {
	
		try {
			Document targetDoc = parse(targetXmlFile.toURI().toURL());
			
			List<Node> list = targetDoc.selectNodes( "//Server/Service/Connector" );
			
			for (Node node : list) {				
				
				//Ignore port 80
				if (((Element) node).attribute("port").getValue().equals("80")) {
					continue;					
				//Set HTTPS keystore values			
				} else if (((Element) node).attribute("port").getValue().equals("443")) {					
					((Element) node).element("SSLHostConfig").element("Certificate").attribute("certificateKeystoreFile").setValue(sourceValues.getProperty("httpsCert"));
					((Element) node).element("SSLHostConfig").element("Certificate").attribute("certificateKeystorePassword").setValue(sourceValues.getProperty("httpsCertPass"));
				}
					
				//Set WCR keystore values, if the source has them; an alias or type it leaves out is removed
				if (((Element) node).attribute("port").getValue().equals("8343") && sourceValues.getProperty("wcrCert") != null) {					
					((Element) node).element("SSLHostConfig").element("Certificate").attribute("certificateKeystoreFile").setValue(sourceValues.getProperty("wcrCert"));
					((Element) node).element("SSLHostConfig").element("Certificate").attribute("certificateKeystorePassword").setValue(sourceValues.getProperty("wcrCertPass"));
					((Element) node).element("SSLHostConfig").element("Certificate").addAttribute("certificateKeyAlias", sourceValues.getProperty("wcrAlias"));
					((Element) node).element("SSLHostConfig").element("Certificate").addAttribute("certificateKeystoreType", sourceValues.getProperty("wcrType"));
				}
			}
			
			// The whole target document is written back over targetXmlFile, so its original layout
			// is replaced by pretty-printed output.
			OutputFormat format = OutputFormat.createPrettyPrint();
	        // newOutputStream with default options truncates the existing file before writing.
	        XMLWriter writer = new XMLWriter(java.nio.file.Files.newOutputStream(targetXmlFile.toPath()), format);
	        writer.write( targetDoc );
	        writer.close();
	        
	        // Returned so that main can print the updated document.
	        return targetDoc;
		} catch (DocumentException | IOException e) {
			throw new MigrationException("Error processing tomcat source configuration", e);
		}		
		
	}
	
}
