/*
 * Bean describing one question of an input dialog, filled from a nested Ant element. It holds the
 * prompt, the property that receives the answer, a type defaulting to text, an optional default
 * value, possibilities, help text and if/unless property names. Text inside the element is
 * collected as PCData.
 */
package com.quabelix.antcommander.ant;

import com.quabelix.util.NoObfuscation;

import org.apache.tools.ant.types.Description;

/**
 * A description of an input field
 *
 */
@NoObfuscation
public class InputField extends Description {

	private String defaultValue;
	/**
	 * Stays "text" when the no-argument constructor is used; the chained constructors set it
	 * explicitly, so passing null there clears it.
	 */
	private String type = "text";
	private String property;
	private String possibilities;
	private String prompt;
	private String pcdata;
	private String helpText;
	private String ifProperty;
	private String unlessProperty;

	public InputField() {
	}

	public InputField(String prompt, String property) {
		this(prompt, property, "text");
	}

	public InputField(String prompt, String property, String type) {
		this(prompt, property, type, null);
	}

	/**
	 * All the shorter constructors end here, the three-argument one passing a null default value.
	 */
	public InputField(String prompt, String property, String type, String defaultValue) {
		setPrompt(prompt);
		setProperty(property);
		setType(type);
		setDefaultvalue(defaultValue);
	}

	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}

	public String getPrompt() {
		return prompt;
	}

	public void setDefaultvalue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getDefaultvalue() {
		return defaultValue;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public String getProperty() {
		return property;
	}

	public void setPossibilities(String possibilities) {
		this.possibilities = possibilities;
	}

	public String getPossibilities() {
		return possibilities;
	}

	// nested text of the InputField element
	@Override
	public void addText(String s) {
		// pcdata stays null until the first text arrives; when addText is called several times,
		// the pieces are joined in order.
		if (pcdata == null) {
			pcdata = new String();
		}
		pcdata += s;
	}

	public String getPCData() {
		return pcdata;
	}

	public String getHelpText() {
		return helpText;
	}

	public void setHelpText(String help) {
		helpText = help;
	}

	public void setIf(String property) {
		ifProperty = property;
	}

	public void setUnless(String property) {
		unlessProperty = property;
	}

	public String getIf() {
		return ifProperty;
	}

	public String getUnless() {
		return unlessProperty;
	}

}
