/*
 * Builds a new filename from up to three configured parts and keeps the original extension. Each
 * part is the original base name, fixed text or a zero-padded counter. initialize must run before
 * handleTask, because it fills the three arrays from the task settings.
 */
package dalveza.portfolio.server.async;

import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.TaskType;
import dalveza.portfolio.server.manager.ManagerUtils;

public class RenameTaskHandler extends TaskHandler
{
	private Task task;

	public RenameTaskHandler(JobProcessor processor, Task renameTask)
	{
		super(processor);
		task = renameTask;
	}

	public boolean willHandleTask(Task task) { return task.getType() == TaskType.rename; }

	public void handleTask(Task task, JobProcessor.JobItemState state) throws Exception
	{
		String baseFilename = ManagerUtils.getBaseFilename(state.filename);
		String extension = ManagerUtils.getExtension(state.filename);
      
		state.filename = "";
		for(int i=0; i<3; ++i)
		{
			// The counter for a part is its start value plus the item's order, e.g. start "001"
			// with order 4 gives 5.
			String renamePart = getRenamePart(baseFilename, renameTypes[i], renameValues[i], renameIndices[i] + state.order);
			if(renamePart != null) { state.filename += renamePart; }
		}
		if((extension != null) && (extension.length() > 0))
		{
			state.filename += "." + extension;
		}
    }

	public void initialize() throws Exception
	{
		for(int i=0; i<3; ++i)
		{
			renameTypes[i] = task.valueForSetting(Task.renameSettingTypes[i]);
			renameValues[i] = task.valueForSetting(Task.renameSettingValues[i]);
		}

		for(int i=0; i<3; ++i)
		{
			if(Task.RenameType.numberFrom.toString().equals(renameTypes[i]))
			{
				renameIndices[i] = Integer.parseInt(renameValues[i]);
			}
		}
	}

	private static String getRenamePart(String basename, String type, String value, int index)
	{
		int i;
		// A null type adds nothing to the name, and so does any unrecognised type.
		if(type == null) { return null; }

		if(type.equals("filename")) { return basename; }
		if(type.equals("text")) { return value; }
		if(type.equals(Task.RenameType.numberFrom.toString()))
		{
			// pad the number with leading zeros to the width of the start value
			String result = String.valueOf(index);
			// Pads to the length of the start value: start "001" with index 5 gives "005", while
			// 1000 stays "1000".
			int len = value.length() - result.length();
			for(i=0; i<len; ++i) { result = "0" + result; }
			return result;
		}

		return null;
	}
	
	private int[] renameIndices = new int[3];
	private String[] renameTypes = new String[3];
	private String[] renameValues = new String[3];
}
