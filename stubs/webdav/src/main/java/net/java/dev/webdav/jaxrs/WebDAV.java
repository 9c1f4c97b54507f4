/*
 * Stand-in for the one webdav-jaxrs class that the served version 1.2.1 lacks. It registers the
 * served library's own JAXB context resolver, so that WebDAV answers (MultiStatus and the other
 * WebDAV XML elements) are written and read; the WebDAV methods themselves are the library's
 * @HttpMethod annotations, which JAX-RS serves without help.
 */
package net.java.dev.webdav.jaxrs;

import javax.ws.rs.core.Feature;
import javax.ws.rs.core.FeatureContext;
import javax.xml.bind.JAXBException;

import net.java.dev.webdav.jaxrs.xml.WebDavContextResolver;

/**
 * JAX-RS feature that lets an application serve WebDAV.
 */
public final class WebDAV implements Feature {

    @Override
    public boolean configure(FeatureContext context) {
        try {
            context.register(new WebDavContextResolver());
        } catch (JAXBException e) {
            throw new IllegalStateException("cannot build the WebDAV JAXB context", e);
        }
        return true;
    }
}
