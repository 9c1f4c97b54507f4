/*
 * Decodes a Base64 string into raw bytes with the JAXB DatatypeConverter; no JSON is involved
 * despite the mapper interface.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import javax.xml.bind.DatatypeConverter;

public class Base64StringToByteArray implements JSONMapper<String, byte[]> 
{
    @Override
    public byte[] map(String image) 
    {
        return DatatypeConverter.parseBase64Binary(image);
    }

}
