package com.soltario.jaxb.example;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import com.soltario.config.data.NamedObject;

/**
 * A named value saved as one XML file. The name is not written: load sets it from the file name.
 */
@XmlRootElement(name = "setting")
@XmlAccessorType(XmlAccessType.FIELD)
public class Setting implements NamedObject {

	@XmlTransient
	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
