/*
 * Supplies the JAX-RS runtime with the classes to register for the WebDAV service: the WebDAV
 * extension, the multipart and Jettison JSON features, and the WebDAVApplication resource.
 */
package dalveza.portfolio.server.service.rest.webdav;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

import net.java.dev.webdav.jaxrs.WebDAV;

import org.glassfish.jersey.jettison.JettisonFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebDAVConfig extends Application
{
    @Override
    public Set<Class<?>> getClasses ()
    {
        // The logger is looked up and the message written on each call, so the line appears every
        // time the runtime asks for the classes.
        Logger log = LoggerFactory.getLogger (WebDAVConfig.class);
        log.info ("Loaded WebDAVConfig");
        
        // A new set is built on each call, so no caller shares or changes another caller's set.
        Set<Class<?>> classes = new HashSet<Class<?>> ();
        
        // Required to support RESTful WebDAV resources
        classes.add (WebDAV.class);
        classes.add (MultiPartFeature.class);
        classes.add (JettisonFeature.class);
        
        // WebDAV App resources
        classes.add (WebDAVApplication.class);
        return classes;
    }
}
