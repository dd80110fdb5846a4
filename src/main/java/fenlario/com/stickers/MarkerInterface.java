/*
 * Marker interface with no methods; a type marks itself by implementing it.
 */
package fenlario.com.stickers;

public interface MarkerInterface
{

}
