/*
 * An immutable pairing of a suggested keyword with its probability, held in public final fields.
 */
package dalveza.portfolio.util;

public class SuggestedKeywordData
{
    public final String    keyword;
    public final double    probability;

    public SuggestedKeywordData(String keyword, double probability)
    {
        this.keyword = keyword;
        this.probability = probability;
    }
}
