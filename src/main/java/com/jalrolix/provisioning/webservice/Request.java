package com.jalrolix.provisioning.webservice;

import java.util.List;

import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

/**
 * The SOAP service that <code>WebserviceServerChannel</code> publishes.
 */
@WebService(name = "Request", targetNamespace = "http://webservice.provisioning.jalrolix.com/")
public interface Request {

    /**
     * @param messageType message type of the request
     * @param processCode process code of the request
     * @param params the request's fields, each as name=value
     * @return the reply's fields, one name=value a line
     */
    @WebResult(name = "result")
    public String request(@WebParam(name = "messageType") String messageType,
            @WebParam(name = "processCode") String processCode,
            @WebParam(name = "param") List<String> params);
}
