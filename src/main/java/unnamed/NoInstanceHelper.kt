/*
 * Its only constructor is private, so no code outside the class can create an instance.
 */
package unnamed

class NoInstanceHelper private constructor()
