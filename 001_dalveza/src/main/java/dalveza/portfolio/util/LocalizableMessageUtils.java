package dalveza.portfolio.util;

import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.LocalizableMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Messages for the user (localized by the client from their ids) about server problems.
 */
public class LocalizableMessageUtils {

	private LocalizableMessageUtils() {
	}

	/**
	 * @param minFreeSpaceInGB the free space the work folder needs, named minGB in the message about
	 *        too little space
	 * @return one message per work folder problem
	 */
	public static Collection<LocalizableMessage> workFolderErrorsToLocalizedMessages(List<FolderUtils.WorkFolderError> errors,
			long minFreeSpaceInGB) {
		List<LocalizableMessage> result = new ArrayList<LocalizableMessage>();
		for (FolderUtils.WorkFolderError error : errors) {
			switch (error) {
			case doesNotExist:
				result.add(new LocalizableMessage("STATUS_MSG_WORK_FOLDER_DOES_NOT_EXIST"));
				break;
			case notAFolder:
				result.add(new LocalizableMessage("STATUS_MSG_WORK_FOLDER_NOT_A_FOLDER"));
				break;
			case notWritable:
				result.add(new LocalizableMessage("STATUS_MSG_WORK_FOLDER_NOT_WRITABLE"));
				break;
			case insufficientSpace:
				result.add(new LocalizableMessage("STATUS_MSG_WORK_FOLDER_SPACE_UNDER_MINIMUM",
						new Attribute("minGB", String.valueOf(minFreeSpaceInGB))));
				break;
			}
		}
		return result;
	}
}
