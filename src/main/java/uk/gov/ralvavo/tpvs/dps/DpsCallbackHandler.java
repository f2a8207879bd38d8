package uk.gov.ralvavo.tpvs.dps;

/**
 *  DpsCallbackHandler Callback class, Users can extend this class and implement
 *  their own receiveResult and receiveError methods.
 */
public abstract class DpsCallbackHandler{
    /**
     * The object is held as given and handed back unchanged by getClientData, so a subclass can
     * read it inside any receive method to tell one call from another.
     */
    protected Object clientData;

    /**
     * User can pass in any object that needs to be accessed once the NonBlocking
     * Web service call is finished and appropriate method of this CallBack is called.
     * @param clientData Object mechanism by which the user can pass in user data
     * that will be available at the time this callback is called.
     */
    public DpsCallbackHandler(Object clientData){
        // Any object is accepted, including null; no copy is taken, so later changes to the object
        // are visible when the callback runs.
        this.clientData = clientData;
    }

    /**
     * Please use this constructor if you don't want to set any clientData
     */
    public DpsCallbackHandler(){
        // Setting null here is the same as the field default; getClientData then returns null.
        this.clientData = null;
    }

    /**
     * Get the client data
     */

     public Object getClientData() {
        // Returns whatever reference was stored at construction, or null if the no-argument
        // constructor was used.
        return clientData;
     }

        
           /**
            * call back method for DPSdate2Index method
            * override this method for handling normal response from DPSdate2Index operation
            */
           public void receiveResultDPSdate2Index(
                    DpsStub.DPSdate2IndexResponse result
                        ){
           }

          /**
           * Error handler
           * override this method for handling error response from DPSdate2Index operation
           */
            public void receiveErrorDPSdate2Index(java.lang.Exception e) {
            }
                
           /**
            * call back method for DPSquery method
            * override this method for handling normal response from DPSquery operation
            */
           public void receiveResultDPSquery(
                    DpsStub.DPSqueryResponse result
                        ){
           }

          /**
           * Error handler
           * override this method for handling error response from DPSquery operation
           */
            public void receiveErrorDPSquery(java.lang.Exception e) {
            }
                
           /**
            * call back method for DPSretrieve method
            * override this method for handling normal response from DPSretrieve operation
            */
           public void receiveResultDPSretrieve(
                    DpsStub.DPSretrieveResponse result
                        ){
           }

          /**
           * Error handler
           * override this method for handling error response from DPSretrieve operation
           */
            public void receiveErrorDPSretrieve(java.lang.Exception e) {
            }
                


    }
