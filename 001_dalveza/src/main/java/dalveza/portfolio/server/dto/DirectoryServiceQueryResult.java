package dalveza.portfolio.server.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * The objects a directory service query found, in the order the service returned them.
 */
public class DirectoryServiceQueryResult {

	private List<DirectoryServiceQueryResultItem> items = new ArrayList<DirectoryServiceQueryResultItem>();

	public DirectoryServiceQueryResult() {
	}

	public List<DirectoryServiceQueryResultItem> getItems() {
		return items;
	}

	public void setItems(List<DirectoryServiceQueryResultItem> items) {
		this.items = (null == items) ? new ArrayList<DirectoryServiceQueryResultItem>() : items;
	}

	public void addItem(DirectoryServiceQueryResultItem item) {
		items.add(item);
	}
}
