/*
 * Reads and writes JAXB-bound objects as XML files whose paths are built from configRootPath,
 * xmlFileNamePrefix and a file name. The setters configure it, then init gets the logger, builds
 * the JAXBContext from the bound classes and optionally loads an XML schema. Every other public
 * call relies on that state. Load, save and delete turn a name into a path, and StreamFactory
 * opens the streams. A fresh unmarshaller or marshaller is built per call, and it validates
 * against the schema when one was loaded. Loaded NamedObjects are named after their file, and a
 * missing file yields null or ValueWasNotFoundException depending on valueRequired.
 */
package com.soltario.jaxb;

import com.soltario.config.data.NamedObject;
import com.soltario.crypto.stream.StreamFactory;
import com.soltario.logging.LoggerManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.PropertyException;
import javax.xml.bind.Unmarshaller;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.log4j.Logger;

public class JaxbTemplate {

	private static final String XML_EXTENSION = ".xml";
	private JAXBContext jaxbContext;
	private String schemaLocation;
	private List<Class<?>> classesToBeBound = new ArrayList<Class<?>>();
	private String xmlFileName;
	private String xmlFileNamePrefix;	
	private String configRootPath;
	
	private Logger logger;
	private StreamFactory streamFactory;
	private Schema schema;	
	private boolean schemaRequired;
	private boolean valueRequired;
	
	/**
	 * When false, names given to load, save and delete are used as paths exactly as passed, with
	 * no root, prefix or .xml suffix added.
	 */
	private boolean shouldAddPrefix = true;
	
	public void setShouldAddPrefix(boolean shouldAddPrefix) {
		this.shouldAddPrefix = shouldAddPrefix;
	}

	public void setSchemaRequired(boolean schemaRequired) {
		this.schemaRequired = schemaRequired;
	}

	/**
	 * Loads every .xml file directly inside root+prefix, whatever shouldAddPrefix is; a path that
	 * is not a directory gives an empty list. Files that throw are logged and skipped, and null
	 * results (missing file, value not required) are left out.
	 */
	public List<Object> loadAll() {		
		List<Object> all = new ArrayList<Object>();
		
		String path = getPrefixedPath().toString();
		File directory = new File(path);
		if (directory.isDirectory()) {
			String[] fileNames = directory.list(new FilenameFilter() {				
				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith(XML_EXTENSION);
				}
			});
			for (String fileName : fileNames) {
				// fileName already ends in .xml, so appendSuffix only joins it to the directory,
				// e.g. "conf/users/" + "a.xml" gives "conf/users/a.xml".
				StringBuffer pathBuffer = new StringBuffer(path);
				appendSuffix(fileName, pathBuffer);
				try {
					Object object = loadObject(pathBuffer.toString());
					if (object != null) {
						all.add(object);	
					}
				} catch (Exception e) {
					// continue to load other files
					logger.warn("failed to load object from: " + pathBuffer);
				}
			}
		}
		return all;
	}	
	
	public void setXmlFileName(String xmlFileName) {
		this.xmlFileName = xmlFileName;
	}

	public void setXmlFileNamePrefix(String xmlFileNamePrefix) {
		this.xmlFileNamePrefix = xmlFileNamePrefix;
	}

	/**
	 * Must run after the setters and before any load, save or delete, since logger, jaxbContext
	 * and schema are only assigned here.
	 */
	public void init() {
		logger = LoggerManager.getInstance().getLogger("Debug", "JaxbTemplate", null, null, getClass().getName());
		StringBuffer sb = new StringBuffer(); 
		sb.append("Initialize JaxbTemplate with the following properties:");
		sb.append("\n")
			.append(" xmlFileName=").append(xmlFileName)
			.append("\n")
			.append(" configRootPath=").append(configRootPath)
			.append("\n")
			.append(" schemaLocation=").append(schemaLocation)	
			.append("\n")
			.append(" xmlFileNamePrefix=").append(xmlFileNamePrefix)
			.append("\n")
			.append(" classes:");
		
		for (Class<?> clazz : classesToBeBound) {
			sb.append("\n").append(clazz.getName());
		}
		sb.append("\n");
		logger.debug(sb.toString());
		
		try {
			logger.debug("Instantiate JAXBContext according to specified list of classes.");
			// The context covers exactly the classes in classesToBeBound at this moment; later
			// changes to the list do not affect it.
			jaxbContext = JAXBContext.newInstance(classesToBeBound.toArray(new Class[classesToBeBound.size()]));
			logger.debug("JAXBContext was instantiated");
		} catch (JAXBException e) {
			throw new JaxbGeneralException("Failed to create JAXBContext. Reason: " + e.getMessage(), e);
		}			
			
		SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		try {
			File schemaFile = null;
			// The schema path joins root and schemaLocation with the platform separator, while
			// data file paths built by getPrefixedPath use "/".
			if (configRootPath != null) {
				schemaFile = new File(configRootPath + File.separator + schemaLocation);
			} else {
				schemaFile = new File(schemaLocation);
			}
			if (schemaFile.exists()) {
				schema = sf.newSchema(schemaFile);
				logger.debug("Schema was created.");	
			} else {
				// A missing schema file stops init only when schemaRequired is set; otherwise
				// loading continues without validation.
				if (schemaRequired) {
					String msg = "No schema was found at " + schemaFile.getAbsolutePath();
					logger.error(msg);
					throw new NoSchemaException(msg);
				} else {
					logger.debug("Schema was not created. File does not exist " + schemaFile.getAbsolutePath());
				}
			}
		
		} catch (NoSchemaException e) {
			// Rethrown here so that the general catch below, which only logs problems such as an
			// unparsable schema, does not swallow it.
			throw e;
		} catch (Exception e) {
			logger.warn("Schema was not set on unmarshaller. " + e.getMessage());
		}
	}
	
	/**
	 * Built per load and given the schema from init when there is one, so a document that fails
	 * validation makes unmarshal throw, and loadObject reports that as JaxbGeneralException.
	 */
	private Unmarshaller createUnmarshaller() {
		Unmarshaller unmarshaller;
		try {
			unmarshaller = jaxbContext.createUnmarshaller();
			logger.debug("Unmarshaller was created");
		} catch (JAXBException e) {
			throw new JaxbGeneralException("Failed to create unmarshaller. Reason: " + e.getMessage(), e);
		}
		try {
			if (schema != null) {
				unmarshaller.setSchema(schema);
				logger.debug("Schema was set on unmarshaller");
			} else {
				logger.debug("Schema was not set on unmarshaller. It is null.");
			}
		} catch (Exception e) {
			logger.warn("Schema was not set on unmarshaller. " + e.getMessage());
		}
		return unmarshaller;
	}
	
	/**
	 * Built per save with indented output; when schemaLocation is set it is written into the
	 * document as the no-namespace schema location.
	 */
	private Marshaller createMarshaller() {
		Marshaller marshaller;
		try {
			marshaller = jaxbContext.createMarshaller();
			logger.debug("Marshaller was created");
		} catch (JAXBException e) {
			throw new JaxbGeneralException("Failed to create marshaller. Reason: " + e.getMessage(), e);
		}
		if (schemaLocation != null) {
			try {
				marshaller.setProperty(Marshaller.JAXB_NO_NAMESPACE_SCHEMA_LOCATION, schemaLocation);
			} catch (PropertyException e) {
				throw new JaxbGeneralException("Failed to set property " + Marshaller.JAXB_NO_NAMESPACE_SCHEMA_LOCATION + " to be: " + schemaLocation + " . Reason: " + e.getMessage(), e);
			}
		}
		try {
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		} catch (PropertyException e) {
			throw new JaxbGeneralException("Failed to set property " + Marshaller.JAXB_FORMATTED_OUTPUT + " to be: " + true + " . Reason: " + e.getMessage(), e);
		}
		return marshaller;
	}

	/**
	 * Example: root "conf", prefix "users", name "alice" gives "conf/users/alice.xml"; with
	 * "alice.xml" the result is the same.
	 */
	private String getPrefixedName(String name) {
		if (shouldAddPrefix) {
			StringBuffer sb = getPrefixedPath();
			appendSuffix(name, sb);
			return sb.toString();	
		} else {
			return name;
		}		
	}

	private void appendSuffix(String name, StringBuffer prefixBuffer) {
		prefixBuffer.append(name);
		// Appends .xml only when it is missing, so "a" and "a.xml" name the same file.
		if (!prefixBuffer.toString().endsWith(XML_EXTENSION)) {
			prefixBuffer.append(XML_EXTENSION);
		}
	}

	/**
	 * Each part that is set gets a trailing "/" unless it already ends with one; when both are
	 * null the buffer is empty and names resolve against the working directory.
	 */
	private StringBuffer getPrefixedPath() {
		StringBuffer sb = new StringBuffer();
		if (configRootPath != null) {
			sb.append(configRootPath);
			if (!sb.toString().endsWith("/")) {
				sb.append("/");
			}
		}
		if (xmlFileNamePrefix != null) {
			sb.append(xmlFileNamePrefix);
			if (!sb.toString().endsWith("/")) {
				sb.append("/");
			}
		}
		return sb;
	}
	
	/**
	 * Deletes the default file; a failed delete, for example of a missing file, is only logged and
	 * never thrown.
	 */
	public void delete() {
		String prefixedName = getPrefixedName(xmlFileName);
		deleteFile(prefixedName);
	}

	public void delete(String name) {
		String prefixedName = getPrefixedName(name);
		deleteFile(prefixedName);
	}
	
	private void deleteFile(String prefixedName) {
		File fileToDelete = new File(prefixedName);
		logger.debug("Delete file " + prefixedName);
		boolean deleted = fileToDelete.delete();
		if (deleted) {
			logger.debug("Was deleted");
		} else {
			logger.debug ("Was not deleted");
		}
	}

	/**
	 * Any failure, from the stream factory or from marshalling, reaches the caller wrapped in
	 * JaxbGeneralException.
	 */
	public void save(Object object) {
		try {
			String prefixedName = getPrefixedName(xmlFileName);
			saveObject(object, prefixedName);
		} catch (Exception e) {
			throw new JaxbGeneralException("Failed to save object. Reason: " + e.getMessage(), e);
		}
	}
	
	public void save(Object object, String name) {
		try {
			String prefixedName = getPrefixedName(name);
			saveObject(object, prefixedName);
		} catch (Exception e) {
			throw new JaxbGeneralException("Failed to save object. Reason: " + e.getMessage(), e);
		}
	}
	
	/**
	 * The stream is closed in finally even when marshalling throws, and errors on close are only
	 * logged; the stream that is returned is already closed.
	 */
	private OutputStream saveObject(Object object, String prefixedName) throws JAXBException {
		OutputStream out = null;
		try {
			logger.debug("Creating output stream for " + prefixedName);
			out = streamFactory.createOutputStream(prefixedName);
			logger.debug("Marshallling the object.");
			Marshaller marshaller = createMarshaller();
			marshaller.marshal(object, out);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					logger.warn("Failed to close the OutputStream. " + e.getMessage());
				}
			}
		}
		return out;
	}	
	
	public Object load() {
		String prefixedName = getPrefixedName(xmlFileName);
		return loadObject(prefixedName);
	}
	
	public Object load(String name) {
		String prefixedName = getPrefixedName(name);
		return loadObject(prefixedName);
	}

	/**
	 * Opens the path through the stream factory and unmarshals it with a new unmarshaller. It then
	 * names NamedObjects, maps a missing file to null or ValueWasNotFoundException, and wraps any
	 * other error in JaxbGeneralException.
	 */
	private Object loadObject(String path) {
		InputStream in = null;
		try { 
			logger.debug("Creating input stream for " + path);
			in = streamFactory.createInputStream(path);
			logger.debug("Unmarshallling the object.");
			Unmarshaller unmarshaller = createUnmarshaller();
			Object object = unmarshaller.unmarshal(in);
			if (object instanceof NamedObject) {
				// Example: "conf/users/alice.xml" becomes the name "alice"; a path with no "/"
				// after its first character leaves the name unset.
				int index = path.lastIndexOf('/');
				if (index > 0) {
					String objectName = path.substring(index + 1);
					if (objectName.endsWith(XML_EXTENSION)) {
						objectName  = objectName.substring(0, objectName.indexOf(XML_EXTENSION));
					}
					((NamedObject)object).setName(objectName);
				}
			}
			
			return object;
		} catch (FileNotFoundException fnfe) {
			// Only a FileNotFoundException gets this treatment; with valueRequired false the
			// caller receives null and must handle it.
			if (valueRequired) {
				String msg = "Value was not found at " + path + " .Reason : " + fnfe.getMessage();
				logger.debug(msg, fnfe);
				throw new ValueWasNotFoundException(msg, fnfe);	
			} else {
				logger.warn("Value was not found at " + path + " .Reason : " + fnfe.getMessage() + ", but value was not required - return null.");
				return null;
			}			
		} catch (Exception e) {
			String reason = "";
			// The message uses the cause's text when there is a cause, otherwise the exception's
			// own text; the full exception is still attached.
			Throwable cause = e.getCause();
			if (cause != null) {
				reason = cause.getMessage();
			} else {
				reason = e.getMessage();
			}
			throw new JaxbGeneralException("Failed to load object. Reason: " + reason, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					logger.warn("Failed to close the InputStream " + e.getMessage());
				}
			}
		}		
	}
		
	/**
	 * The list is stored as given and must be set before init, because the JAXBContext is built
	 * from it there.
	 */
	public void setClassesToBeBound(List<Class<?>> classesToBeBound) {
		this.classesToBeBound = classesToBeBound;
	}

	public void setSchemaLocation(String schemaLocation) {
		this.schemaLocation = schemaLocation;
	}
	
	public void setConfigRootPath(String path) {
		this.configRootPath = path;
	}
	
	public void setStreamFactory(StreamFactory streamFactory) {
		this.streamFactory = streamFactory;
	}

	public void setValueRequired(boolean valueRequired) {
		this.valueRequired = valueRequired;
	}
}
