/*
 * Command-line demo of JaxbTemplate. It creates ROOT/settings, configures a template on it with
 * Setting bound and no schema, and saves one Setting per argument. It then prints a load of the
 * first name, the result of loadAll, and a load after deleting that name.
 */
package com.soltario.jaxb.example;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.soltario.crypto.stream.StreamFactory;
import com.soltario.jaxb.JaxbTemplate;

/**
 * Saves each name=value argument as a Setting under ROOT/settings, loads the first back, lists
 * them all and deletes the first. Usage: Example ROOT name=value...
 */
public class Example {

	public static void main(String[] args) {
		if (args.length < 2) {
			System.err.println("Usage: Example ROOT name=value...");
			System.exit(2);
		}
		String root = args[0];
		// The prefix folder must exist before save, because saving into a missing folder fails.
		new File(root, "settings").mkdirs();

		List<Class<?>> classes = new ArrayList<Class<?>>();
		classes.add(Setting.class);
		JaxbTemplate template = new JaxbTemplate();
		template.setConfigRootPath(root);
		template.setXmlFileNamePrefix("settings");
		template.setClassesToBeBound(classes);
		template.setStreamFactory(new StreamFactory());
		template.init();

		String first = null;
		for (int i = 1; i < args.length; i++) {
			// The limit of 2 splits only at the first =, so a value may itself contain =. An
			// argument with no = is saved with an empty value.
			String[] pair = args[i].split("=", 2);
			Setting setting = new Setting();
			setting.setValue(pair.length > 1 ? pair[1] : "");
			template.save(setting, pair[0]);
			System.out.println("saved: " + pair[0]);
			if (first == null) {
				first = pair[0];
			}
		}
		System.out.println("load(" + first + "): " + template.load(first));
		System.out.println("loadAll(): " + template.loadAll());
		template.delete(first);
		// This prints null, since load returns null for a missing file when a value is not
		// required.
		System.out.println("delete(" + first + "), then load: " + template.load(first));
	}
}
