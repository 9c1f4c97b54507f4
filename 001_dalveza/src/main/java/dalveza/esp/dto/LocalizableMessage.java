package dalveza.esp.dto;

import java.util.Arrays;

/**
 * A message for the user given by its id (the key the client localizes) and
 * the named parameters to put into the localized text.
 */
public class LocalizableMessage {

	private String messageId;
	private Attribute[] parameters = new Attribute[0];

	public LocalizableMessage() {
	}

	public LocalizableMessage(String messageId) {
		this.messageId = messageId;
	}

	public LocalizableMessage(String messageId, Attribute parameter) {
		this.messageId = messageId;
		addParameter(parameter);
	}

	public LocalizableMessage(String messageId, Attribute[] parameters) {
		this.messageId = messageId;
		setParameters(parameters);
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public Attribute[] getParameters() {
		return parameters;
	}

	public void setParameters(Attribute[] parameters) {
		this.parameters = (parameters == null) ? new Attribute[0] : parameters;
	}

	/**
	 * Appends a parameter to the message.
	 */
	public void addParameter(Attribute parameter) {
		parameters = Arrays.copyOf(parameters, parameters.length + 1);
		parameters[parameters.length - 1] = parameter;
	}
}
