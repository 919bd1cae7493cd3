package AlmeVio;

/** The connection settings of a storage client. */
class StorageConnectionSettings extends ConnectionSettings {}
