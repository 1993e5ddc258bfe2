package result

/** A result that is already available without launching an Activity. */
class SyncResult<T>(val value: T)
