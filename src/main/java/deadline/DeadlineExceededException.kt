package deadline

/** A check ran past its deadline. */
class DeadlineExceededException : RuntimeException("deadline exceeded")
