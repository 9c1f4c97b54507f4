package dalveza.portfolio.server.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * A catalog's upload (ingest) form: a header text and the fields a user fills in when adding
 * assets.
 */
public class IngestConfig {

	private String headerText;
	private List<IngestField> fields = new ArrayList<IngestField>();

	public IngestConfig() {
	}

	public String getHeaderText() {
		return headerText;
	}

	public void setHeaderText(String headerText) {
		this.headerText = headerText;
	}

	public List<IngestField> getFields() {
		return fields;
	}

	public void setFields(List<IngestField> fields) {
		this.fields = (null == fields) ? new ArrayList<IngestField>() : fields;
	}
}
