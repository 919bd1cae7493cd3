package AlmeVio;

/** The session profile of a storage client. */
class StorageProfile extends SessionProfile {}
