package dalveza.portfolio.server.dto;

/**
 * The kinds of fault the server reports. Faults travel by name (REST "faultCode", SOAP faults).
 */
public enum FaultCode {
	InvalidParameters,
	UnexpectedError,
	ItemNotFound,
	InsufficientPrivileges,
	InvalidCredentials,
	InvalidOperation,
	FileNotFound,
	DuplicateFile,
	InvalidPath,
	NotSerialized,
	NotAllowed,
	FileLocked,
	OperationTimedOut,
	ItemExcluded,
	FileCheckedOut,
	DuplicateItem,
	AlreadyExists,
	UnsupportedType,
	ImageGenerationError,
	SessionExpired,
	LicenseCountExceeded,
	InvalidCharacterEncoding,
	FileInUse,
	ContainsExistingFolder,
	AssetCapExceeded
}
