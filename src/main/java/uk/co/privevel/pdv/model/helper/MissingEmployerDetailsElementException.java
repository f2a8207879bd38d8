/*
 * A checked exception that declares no fields, messages or constructors of its own.
 */
package uk.co.privevel.pdv.model.helper;

public class MissingEmployerDetailsElementException extends Exception
{

}
