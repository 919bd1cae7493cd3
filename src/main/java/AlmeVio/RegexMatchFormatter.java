/*
 * Applies a regular expression to a value and returns one match, or chosen groups of it. format
 * reads the pattern, an optional match index, option names and a group selector from params, and
 * maps the option names to java.util.regex flags. It then walks the matches with find until it
 * reaches the requested one, and formatGroup turns that match into the output string. getInfo
 * returns the markup that describes these inputs.
 */
package AlmeVio;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexMatchFormatter extends AbstractFunction2 implements FunctionInfo {
   @Override
   public String getInfo() {
      return new StringBuilder().append("<rsb:info title='[rss:attr | ").append(PlatformUtils.getFormatterName(this)).append("(pattern[, index][, option])]' desc='Searches the string represented by the attribute value for an occurrence of the regular expression supplied in the pattern parameter.'>").append("<ns prefix=String         name=http://www.formatters.example/formatters/string />").append("<input name='pattern' desc='The regular expression pattern to match.' required='true' />").append("<input name='index'   desc='The optional numbered index of the match to return. The default is 0.' default='0'/>").append("<input name='option'  desc='The optional comma-separated list of regular expression options. Some of the commonly used options are IgnoreCase, Multiline, Singleline, and IgnorePatternWhitespace.' default='' />").append("<input name='group'   desc='The named group of the match to return.  Only valid if a name is provided in the regex.  Setting this value to \\'all\\' will return a comma-seperated list of all group matches in the specified index.' />").append("<output                     desc='The result of the regular expression match.'/>").append("</rsb:info>").toString();
   }

   @Override
   public String format(String value, String[] params) throws ApiException {
      if(params.length < 1) {
         throw new ApiException(PlatformUtils.getFormatterName(this), "You must set at least one parameter.");
      } else if(PlatformUtils.isNullOrEmpty(value)) {
         return value;
      } else if(PlatformUtils.isNullOrEmpty(params[0])) {
         return "";
      } else {
         // -1 stands for no index given, and the first match is used; an index parameter that is
         // present is parsed with default 0.
         int index = -1;
         if(params.length > 1) {
            index = PlatformUtils.toInt(params[1], 0);
         }

         // 8 = MULTILINE, 2 = CASE_INSENSITIVE, 4 = COMMENTS
         int flags = 0;
         if(params.length > 2) {
            // Options are matched by substring in the lower-cased list, so IgnoreCase,Multiline
            // sets both flags (2 | 8 = 10).
            String options = params[2].toLowerCase();
            if(options.indexOf("singleline") >= 0) {
               ;
            }

            if(options.indexOf("multiline") >= 0) {
               flags |= 8;
            }

            if(options.indexOf("ignorecase") >= 0) {
               flags |= 2;
            }

            if(options.indexOf("ignorepatternwhitespace") >= 0) {
               flags |= 4;
            }
         }

         String group = null;
         if(params.length > 3) {
            group = params[3];
         }

         Pattern pattern;
         if(flags == 0) {
            pattern = Pattern.compile(params[0]);
         } else {
            pattern = Pattern.compile(params[0], flags);
         }

         Matcher matcher = pattern.matcher(value);
         int matchIndex;
         // A negative index, whether passed in or left at the default, also returns the first
         // match.
         if(index < 0) {
            return matcher.find()?this.formatGroup(matcher, group):"";
         } else {
            // Counts matches from 0. For index 2 with pattern \d on a1b2c3, find yields 1, then 2,
            // then 3, and 3 is returned; if the matches run out first, the result is empty.
            matchIndex = 0;

            do {
               if(!matcher.find()) {
                  return "";
               }

               if(matchIndex == index) {
                  return this.formatGroup(matcher, group);
               }

               ++matchIndex;
            } while(true);
         }
      }
   }

   private String formatGroup(Matcher matcher, String group) throws ApiException {
      if(PlatformUtils.isNullOrEmpty(group)) {
         return matcher.group();
      } else if(PlatformUtils.equalsIgnoreCase(group, "all")) {
         // The selector all joins group 0, the whole match, with every capture group using commas;
         // pattern (a)(b) on ab gives ab,a,b.
         int count = matcher.groupCount() + 1;
         StringBuilder builder = new StringBuilder();

         for(int i = 0; i < count; ++i) {
            builder.append(matcher.group(i));
            if(i < count - 1) {
               builder.append(',');
            }
         }

         return builder.toString();
      } else if(PlatformUtils.isInteger(group)) {
         // A numeric selector returns that capture group by number.
         return matcher.group(PlatformUtils.toInt(group, 0));
      } else {
         // Any other selector text, such as a group name, is rejected.
         throw new ApiException(PlatformUtils.getFormatterName(this), "Do not support named group on this platform.");
      }
   }
}
