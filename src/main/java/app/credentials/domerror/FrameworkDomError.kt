package app.credentials.domerror

/** A DOM error named by the framework exception it maps to. */
open class FrameworkDomError(val frameworkExceptionName: String)
