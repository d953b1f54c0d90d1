package reference

/**
 * Names where a reported error comes from.
 */
class ErrorReference
