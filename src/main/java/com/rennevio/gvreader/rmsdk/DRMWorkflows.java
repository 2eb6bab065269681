package com.rennevio.gvreader.rmsdk;

import android.content.Context;

import com.rennevio.gvreader.entities.ActivationItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
* Esta clase es un wrapper para las funciones nativas de DRM
*/
public class DRMWorkflows extends RMSDKProxy {

    static {
        // RMSDKRenderer loads the same library. Either class can be used first, and the runtime
        // ignores a repeated load.
        System.loadLibrary("gvreader");
    }    

    /**
     * Native handle from createDRMClient. Every DRM call passes it back.
     */
    private long drmClient;
    
    private WorkflowHandler workflowHandler;
            
    /**
     * Hace una llamada a crear un puntero, el puntero al activation manager (drmClient). 
     * @param wh
     * @param ctx
     * @param eh
     */
    public DRMWorkflows(WorkflowHandler wh, Context ctx, ErrorHandler eh) {
        super(ctx, eh);
        workflowHandler = wh;
        // This runs after super, so the bridge, the device id and the private storage path exist
        // before the client is created.
        drmClient = createDRMClient("Leamos", "com.evlalio.leamos"); 
    }

    /**
     * Indica si el usuario del proveedor dado ya está activado
     * @param provider
     * @param user
     * @return
     */
    public synchronized boolean isActivated(String provider, String user) {
    	ArrayList<ActivationItem> users = new ArrayList<ActivationItem>();
    	// The native call fills the list in place. If it stays empty, isActivated returns false.
    	getActivatedUsers(drmClient, users);
        for(ActivationItem au: users) {
            if(au.equals(provider, user))
                return true;
        }
        return false;
    }

    /**
     * Hace una llamada a la función de activación de la librería de ADOBE, la cual requiere el 
     * usuario, la clave y el proveedor.
     * @param user
     * @param password
     * @param provider
     */
    
    public synchronized void authenticateUser(String user, String password
                                     , String provider) {
        activate(drmClient, user, password, provider);
    }

    /**
     * Pasa por la función madre, las referencia del usuario, contraseña y proveedor.
     * @param user
     * @param password
     * @param provider
     */
    
    public synchronized void deactivate(String user
                               , String password
                               , String provider) {
        deactivate(drmClient, user, password, provider);
    }

    
    /**
     * Requiere el nombre del usuario y el proveedor.
     * @param user
     * @param provider
     */
    public synchronized void setUser(String provider
                               , String user) {
    	
        ArrayList<ActivationItem> au = new ArrayList<ActivationItem>();
        getActivatedUsers(drmClient, au);
        
        // Matching ignores case: an activation matches when the given user equals its user and
        // the given provider starts with its provider. Every match calls setUser, so with several
        // matches the last one in the list stays selected. With no match nothing changes.
        for(int i=0 ; i<au.size(); i++){
            String userLower = user.toLowerCase();
            String itemUserLower = au.get(i).getUser().toLowerCase();
            String providerLower = provider.toLowerCase();
            String itemProviderLower = au.get(i).getProvider().toLowerCase();
            
            if (userLower.equals(itemUserLower) && providerLower.indexOf(itemProviderLower) == 0) {            	
                setUser(drmClient, au.get(i).getUserId());
            }
        }
    }

    /**
     * Devuelve la lista de usuarios activados.
     * @return
     */
    public synchronized ArrayList<ActivationItem> getActivatedUsers() {
        ArrayList<ActivationItem> result = new ArrayList<ActivationItem>();
        getActivatedUsers(drmClient, result);
        return result;
    }

    /**
     * Función para completar el fulfillment de un archivo.
     * @param epubFile
     */
    public synchronized void fulfill(File epubFile) {

    	String path = "file://" + epubFile.toString();
        fulfill(drmClient, path);
    }

    
    /**
     * Pasa la información de devolución de un libro.
     * @param loanId
     */
    public synchronized void returnLoan(String loanId) {
        returnLoan(drmClient, loanId);
    }
    
    /**
     * Unlike the other calls, this native method takes no client handle.
     */
    public synchronized void deactAllUsers(){
    	deactivateAllUsers();
    }
    
    /**
     * Une la cuenta indicada con el cliente DRM
     * @param accountId
     */
    public synchronized void joinAccounts(String accountId) {
        joinAccounts(drmClient, accountId);
    }
    
    public synchronized void joinAccounts2() {
        joinAccounts2(drmClient);
    }

    private native long createDRMClient(String productName, String productId); 
    
    private native void getActivatedUsers(long drmClient, List<ActivationItem> users);
    
    private native void activate(long drmClient, String user, String password, String provider);
    
    private native void joinAccounts(long drmClient, String accountId);
    
    private native void joinAccounts2(long drmClient);  
    
    private native int deactivate(long drmClient, String user, String password, String provider);
    
    private native void deactivateAllUsers();
    
    private native void fulfill(long drmClient, String path);

    private native void returnLoan(long drmClient, String book);

    private native void setUser(long drmClient, String externalId);
    

    
    /**
     * Passes the local path of the fulfilled book to onFulfillEnd.
     */
    public void setBookPath(String bookPath) {
    	workflowHandler.onFulfillEnd(bookPath);
    }
    
    /**
     * Esta función es llamada por el código nativo para avisar que un workflow ha terminado satisfactoriamente
     */
    public synchronized void onWorkflowEnd(int workflowType) {
        // These callbacks share the instance lock with the workflow calls. If native code invokes
        // them on the thread running fulfill or activate, the lock is simply re-entered. From
        // another thread they wait until that call returns. An unknown workflow id arrives as
        // DEFAULT.
        if( workflowHandler != null )
        	workflowHandler.onEnd(WorkflowEnum.getWorkflow(workflowType));
    }    

    /**
     * Esta función es llamada por el código nativo para avisar del progreso de un workflow
     */
    public  void onWorkflowProgress(int workflowType, String status, double progress) {
        // Not synchronized, so progress reaches the handler even while a workflow call holds the
        // lock.
        if( workflowHandler != null )
        	workflowHandler.onProgress(WorkflowEnum.getWorkflow(workflowType), status, progress);
    }

    /**
     * Esta función es llamada por el código nativo para avisar de un error en un workflow
     */
    public synchronized void onWorkflowError(int workflowType, String status) {
        if( workflowHandler != null )
        	workflowHandler.onError(WorkflowEnum.getWorkflow(workflowType), status);
    }
    
    /**
     * Esta función es llamada por el código nativo para indicar que una acción debe ser realizada manualmente
     */
    public synchronized void onWorkflowUrl(int workflowType, String sUrl) {
        if( workflowHandler != null )
        	workflowHandler.onUrl(WorkflowEnum.getWorkflow(workflowType), sUrl);
    }
}
