/*
 * Turns workflow ids from native callbacks into named constants, most of them single bit flags.
 */
package com.rennevio.gvreader.rmsdk;

/**
 * Esta enumeración es la lista de workflows del DRM
 *
 */
public enum WorkflowEnum {
	DEFAULT( 0 ),
	DW_SIGN_IN( 1 ),
	DW_AUTH_SIGN_IN( 2 ),
	DW_ADD_SIGN_IN( 4 ),
	DW_ACTIVATE( 0x10 ),
	DW_FULFILL( 0x20 ),
	DW_ENABLE_CONTENT( 0x40 ),
	DW_LOAN_RETURN( 0x80 ),
	DW_UPDATE_LOANS( 0x100 ),
	DW_DOWNLOAD( 0x200 ),
	DW_JOIN_ACCOUNTS( 0x400 ),
	DW_GET_CREDENTIAL_LIST( 0x800 ),
	DW_NOTIFY( 0x1000 ),
	DW_DEACTIVATE( 0x2000 ),
	/**
	 * 0xffffffff is -1 as an int, so an id of -1 matches this constant.
	 */
	DW_ALL_POSSIBLE( 0xffffffff );
	
    private int id;

    WorkflowEnum(int id) {
        this.id = id;
    }
    public int getId() {return this.id;}
    
    /**
     * Linear search by id; unlisted ids, such as 3 or combinations like 0x30, return DEFAULT.
     */
    public static WorkflowEnum getWorkflow( int workFlowId ) {
    	for(WorkflowEnum a : values())
    		if(a.getId() == workFlowId)
    			return a;
    	
    	return DEFAULT;
    }
}
