/*
 * Accepts a POST to connectivity-tests/connect and hands the endpoint input straight to the
 * connectivity service, returning its result unchanged.
 */
package com.ca.cdd.terraform_plugin.controllers;

import com.ca.cdd.terraform_plugin.services.ConnectivityService;
import com.ca.cdd.terraform_plugin.services.impl.ConnectivityServiceImpl;
import com.ca.rp.plugins.dto.model.ConnectivityInput;
import com.ca.rp.plugins.dto.model.ConnectivityResult;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

@Path("connectivity-tests")
public class ConnectivityController {
    /**
     * Static, so every controller instance shares this one service object, which keeps no state of
     * its own.
     */
    private static final ConnectivityService connectivityService = new ConnectivityServiceImpl();

    @POST
    @Path("connect")
    @Consumes("application/json")
    @Produces("application/json")
    public ConnectivityResult connectivityTest(ConnectivityInput connectivityInput) {
        return connectivityService.testConnectivity(connectivityInput);
    }

}
