/*
 * Lists the four slot kinds a worn accessory can declare.
 */
package baubles.api;

public enum BaubleType {
	RING, AMULET, BELT, TRINKET
}
