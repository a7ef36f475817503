/*
 * Serves the root path by returning the view name "index" for template resolution.
 */
package com.ixdeto.dts.admin.controller;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class AdminController {
	
    @RequestMapping("/")
    public String index(){
        return "index";
    }
}
