package uk.gov.ralvavo.tpvs.dpsauthentication;

/**
 *  DpsauthenticationCallbackHandler Callback class, Users can extend this class and implement
 *  their own receiveResult and receiveError methods.
 */
public abstract class DpsauthenticationCallbackHandler{
    /**
     * Holds the caller's object for the token request so an overriding method can match a response
     * to the call that made it.
     */
    protected Object clientData;

    /**
     * User can pass in any object that needs to be accessed once the NonBlocking
     * Web service call is finished and appropriate method of this CallBack is called.
     * @param clientData Object mechanism by which the user can pass in user data
     * that will be available at the time this callback is called.
     */
    public DpsauthenticationCallbackHandler(Object clientData){
        // The reference is kept without copying, and null is allowed.
        this.clientData = clientData;
    }

    /**
     * Please use this constructor if you don't want to set any clientData
     */
    public DpsauthenticationCallbackHandler(){
        // Leaves no client data, so getClientData returns null.
        this.clientData = null;
    }

    /**
     * Get the client data
     */

     public Object getClientData() {
        // Returns the stored reference unchanged, which may be null.
        return clientData;
     }

        
           /**
            * call back method for DPSrequestToken method
            * override this method for handling normal response from DPSrequestToken operation
            */
           public void receiveResultDPSrequestToken(
                    DpsauthenticationStub.DPSrequestTokenResponse result
                        ){
           }

          /**
           * Error handler
           * override this method for handling error response from DPSrequestToken operation
           */
            public void receiveErrorDPSrequestToken(java.lang.Exception e) {
            }
                


    }
