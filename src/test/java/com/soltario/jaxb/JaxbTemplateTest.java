/*
 * Tests JaxbTemplate against a temporary folder. Each test sets up a template rooted there, with
 * the prefix "settings" and Setting bound, and calls init. It then saves, loads, lists or deletes
 * XML files and checks both the files on disk and the objects read back. Together the tests pin
 * down the behaviour around schema handling, file naming, skipped broken files and missing files.
 */
package com.soltario.jaxb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.soltario.crypto.stream.StreamFactory;
import com.soltario.jaxb.example.Setting;

public class JaxbTemplateTest {

	/**
	 * Declares a root element setting whose only child is a string element value. One test writes
	 * it into the config root as setting.xsd.
	 */
	private static final String SCHEMA = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
			+ "<xs:element name=\"setting\"><xs:complexType><xs:sequence>"
			+ "<xs:element name=\"value\" type=\"xs:string\"/>"
			+ "</xs:sequence></xs:complexType></xs:element></xs:schema>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File root;
	private File prefixFolder;
	private JaxbTemplate template;

	@Before
	public void setUp() throws IOException {
		root = folder.getRoot();
		// The folder is named after the template's prefix, so saved files land in it. Tests that
		// switch to the prefix "missing" rely on no such folder existing.
		prefixFolder = folder.newFolder("settings");
		List<Class<?>> classes = new ArrayList<Class<?>>();
		classes.add(Setting.class);
		template = new JaxbTemplate();
		template.setConfigRootPath(root.getPath());
		template.setXmlFileNamePrefix("settings");
		template.setSchemaLocation("setting.xsd");
		template.setClassesToBeBound(classes);
		template.setStreamFactory(new StreamFactory());
	}

	private static Setting setting(String value) {
		Setting setting = new Setting();
		setting.setValue(value);
		return setting;
	}

	private static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test(expected = NoSchemaException.class)
	public void initWithRequiredSchemaMissingThrows() {
		// No setting.xsd has been written to the root, so making the schema required must make
		// init throw NoSchemaException.
		template.setSchemaRequired(true);
		template.init();
	}

	@Test
	public void schemaInConfigRootValidatesLoads() throws IOException {
		write(new File(root, "setting.xsd"), SCHEMA);
		template.setSchemaRequired(true);
		template.init();
		// colour is not allowed by the schema, so once init has read setting.xsd, load must reject
		// this file with JaxbGeneralException.
		write(new File(prefixFolder, "bad.xml"), "<setting><colour>red</colour></setting>");
		try {
			template.load("bad");
			fail("a document that breaks the schema loaded");
		} catch (JaxbGeneralException expected) {
		}
		template.save(setting("red"), "good");
		assertEquals("red", ((Setting) template.load("good")).getValue());
	}

	@Test
	public void saveThenLoadByName() throws IOException {
		template.init();
		template.save(setting("blue"), "colour");
		// save names the file after the given name plus .xml, inside the prefix folder.
		File saved = new File(prefixFolder, "colour.xml");
		String xml = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		assertTrue(xml.contains("noNamespaceSchemaLocation=\"setting.xsd\""));
		Setting loaded = (Setting) template.load("colour");
		assertEquals("blue", loaded.getValue());
		// Setting's name field is XmlTransient, so this value can only come from the file name
		// that load read.
		assertEquals("colour", loaded.getName());
	}

	@Test
	public void loadAllSkipsBrokenFilesAndNeedsAFolder() throws IOException {
		template.init();
		template.save(setting("1"), "one");
		template.save(setting("2"), "two");
		// An unclosed element and a file without the .xml ending: neither may appear among the
		// results, and loadAll must not throw.
		write(new File(prefixFolder, "broken.xml"), "<setting>");
		write(new File(prefixFolder, "notes.txt"), "not xml");
		Set<String> names = new HashSet<String>();
		for (Object object : template.loadAll()) {
			names.add(((Setting) object).getName());
		}
		assertEquals(new HashSet<String>(Arrays.asList("one", "two")), names);

		// No folder of this name exists, so loadAll has to return an empty list rather than fail.
		template.setXmlFileNamePrefix("missing");
		assertTrue(template.loadAll().isEmpty());
	}

	@Test
	public void deleteRemovesTheFileAndIgnoresAMissingOne() {
		template.init();
		template.save(setting("x"), "gone");
		template.delete("gone");
		assertFalse(new File(prefixFolder, "gone.xml").exists());
		assertNull(template.load("gone"));
		// Deleting a name whose file is already gone must pass without an exception.
		template.delete("gone");
	}

	@Test
	public void missingFileIsNullUnlessValueRequired() {
		template.init();
		assertNull(template.load("absent"));
		// The same absent name now has to throw ValueWasNotFoundException instead of returning
		// null.
		template.setValueRequired(true);
		try {
			template.load("absent");
			fail("a required value was missing without an exception");
		} catch (ValueWasNotFoundException expected) {
		}
	}

	@Test
	public void withoutPrefixTheNameIsThePath() {
		template.init();
		// With the prefix off, the name is used as the full path: the file is created at exactly
		// that path with no .xml added, and the loaded name is its last part, "plain".
		template.setShouldAddPrefix(false);
		File plain = new File(root, "plain");
		template.save(setting("p"), plain.getPath());
		assertTrue(plain.isFile());
		Setting loaded = (Setting) template.load(plain.getPath());
		assertEquals("p", loaded.getValue());
		assertEquals("plain", loaded.getName());
	}

	@Test(expected = JaxbGeneralException.class)
	public void saveIntoMissingFolderThrows() {
		// init still succeeds without the folder; the failure expected here comes from save.
		template.setXmlFileNamePrefix("missing");
		template.init();
		template.save(setting("x"), "any");
	}
}
