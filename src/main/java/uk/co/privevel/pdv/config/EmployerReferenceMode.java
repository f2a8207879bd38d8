package uk.co.privevel.pdv.config;

/**
 * The two employer reference modes, SINGLE and MULTI.
 */
public enum EmployerReferenceMode
{
   SINGLE,
   MULTI,
}
