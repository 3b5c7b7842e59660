/*
 * Holds a fixed lookup from an entry name to one or more alternative lists of short strings, each
 * two digits then two letters and optionally prefixed by "!". Each entry also carries an integer
 * limit and an optional score and sym. The whole map is built during class initialization by
 * nested double-brace initializers, so the first use of CastleBook builds all thirty entries at
 * once. Nothing here reads the table; callers look an entry up by key and walk its moves lists.
 */
package fm.wars.gomoku;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static table of named castles (kakoi). Each entry uses double-brace initialization: an anonymous
 * subclass whose instance initializer fills the fields.
 */
class CastleBook
{
	/**
	 * Plain holder with no constructor and public mutable fields. Every stored entry is an
	 * anonymous subclass whose instance initializer assigns the fields, so getClass() on a stored
	 * value is never Opening itself.
	 */
	static class Opening
	{
		/**
		 * Each inner list is one alternative set of strings. An entry may hold several: millenium
		 * and ginkan have two, kinmuso has three.
		 */
		public List<List<String>> moves;
		/**
		 * limit, score and sym keep the Java defaults 0 and null when an entry does not set them.
		 * Only diamond, ginkan_anaguma and big4 set score, and only nakazumai, ibiana and elmo set
		 * sym.
		 */
		public int				  limit;
		public int				  score;
		public String			  sym;
	}

	/**
	 * The map is public, static and mutable. A repeated put with the same key silently replaces
	 * the earlier entry, so names must stay unique.
	 */
	public static Map<String, Opening> openings = new HashMap<String, Opening>()
	{{
		// One alternative of seven strings, six plain and one "!"-prefixed; limit 30 is shared
		// with ichigo, nakazumai and nakahara.
		put("kani", new Opening()
		{{
			moves = new ArrayList<List<String>>()
			{{
				add(new ArrayList<String>()
				{{
					add("69OU");
					add("78KI");
					add("68GI");
					add("58KI");
					add("99KY");
					add("89KE");
					// Strings starting with "!" keep the "!" as part of the value, so anything
					// comparing these strings sees it.
					add("!67GI");
				}});
			}};
			limit = 30;
		}});
		// yagura and gin_yagura share their first three strings and their fifth. yagura has 67KI
		// where gin_yagura has 67GI, and yagura adds two "!"-prefixed strings at the end; both
		// have limit 50.
		put("yagura", new Opening()
		{{
			moves = new ArrayList<List<String>>()
			{{
				add(new ArrayList<String>()
				{{
					add("88OU");
					add("77GI");
					add("78KI");
					add("67KI");
					add("87FU");
					add("!66GI");
					add("!76GI");
				}});
			}};
			limit = 50;
		}});
		put("gin_yagura", new Opening()
		{{
			moves = new ArrayList<List<String>>()
			{{
				add(new ArrayList<String>()
				{{
					add("88OU");
					add("77GI");
					add("78KI");
					add("67GI");
					add("87FU");
				}});
			}};
			limit = 50;
		}});
		put("katayagura", new Opening()
		{{
			moves = new ArrayList<List<String>>()
			{{
				add(new ArrayList<String>()
				{{
					add("78OU");
					add("68KI");
					add("67KI");
					add("77GI");
					add("87FU");
					add("89KE");
				}});
			}};
			limit = 35;
		}});
		// Mixes the prefixed "!67KI" with the plain "68KI" in one list; at eight strings it ties
		// ichigo and matsuo_anaguma as the longest single list.
		put("hekomiyagura", new Opening()
		{{
			moves = new ArrayList<List<String>>()
			{{
				add(new ArrayList<String>()
				{{
					add("88OU");
					add("77GI");
					add("78KI");
					add("!67KI");
					add("68KI");
					add("87FU");
					add("!66GI");
					add("!76GI");
				}});
			}};
			limit = 45;
		}});
		put("hishiyagura", new Opening()
		{{
			moves = new ArrayList<List<String>>()
			{{
				add(new ArrayList<String>()
				{{
					add("88OU");
					add("78KI");
					add("77GI");
					add("67KI");
					add("66GI");
					add("89KE");
				}});
			}};
			limit = 45;
		}});
		put("yagura_anaguma", new Opening()
		{{
			moves = new ArrayList<List<String>>()
			{{
				add(new ArrayList<String>()
				{{
					add("77GI");
					add("78KI");
					add("98KY");
					add("89KE");
					add("99OU");
					add("87FU");
					add("67KI");
				}});
			}};
			limit = 50;
		}});
		put("ichigo", new Opening()
		{{
			moves = new ArrayList<List<String>>()
			{{
				add(new ArrayList<String>()
				{{
					add("68OU");
					add("78KI");
					add("58KI");
					add("79GI");
					add("76FU");
					add("67FU");
					add("99KY");
					add("87FU");
				}});
			}};
			limit = 30;
		}});
		// The shortest list, a single string; its sym "-" is shared only with elmo.
		put("nakazumai", new Opening()
		{{
			moves = new ArrayList<List<String>>()
			{{
				add(new ArrayList<String>()
				{{
					add("58OU");
				}});
			}};
			limit = 30;
			sym = "-";
		}});
		put("nakahara", new Opening()
		{{
			moves = new ArrayList<List<String>>()
			{{
				add(new ArrayList<String>()
				{{
					add("69OU");
					add("67FU");
					add("88GI");
					add("78KI");
					add("59KI");
					add("48GI");
					add("47FU");
				}});
			}};
			limit = 30;
		}});
		// mino and takamino differ only in their fourth string, 58KI against 47KI, and in limit,
		// 40 against 50.
		put("mino", new Opening()
		{{
			moves = new ArrayList<List<String>>()
			{{
				add(new ArrayList<String>()
				{{
					add("28OU");
					add("38GI");
					add("49KI");
					add("58KI");
					add("19KY");
				}});
			}};
			limit = 40;
		}});
		put("takamino", new Opening()
		{{
			moves = new ArrayList<List<String>>()
			{{
				add(new ArrayList<String>()
				{{
					add("28OU");
					add("38GI");
					add("49KI");
					add("47KI");
					add("19KY");
				}});
			}};
			limit = 50;
		}});
		put("ginkan", new Opening()
		{{
			moves = new ArrayList<List<String>>()
			{{
				// Builds two lists that differ only in their first string, one for each value in
				// ok.
				final String[] ok = new String[]{"28OU", "18OU"};
				// The bound 2 must match the length of ok; adding a value to ok without raising it
				// leaves that value unused.
				for(int i = 0;i < 2;i++) {
					// Copied into a final local because the anonymous list below can capture only
					// effectively final variables, and i changes each pass.
					final String king = ok[i];
					add(new ArrayList<String>()
					{{
						add(king);
						add("38KI");
						add("27GI");
						add("19KY");
					}});
				}
			}};
			limit = 50;
		}});
		// The same strings as mino with 47GI inserted third. Its score of 5 sits between
		// ginkan_anaguma's 2 and big4's 10.
		put("diamond", new Opening()
		{{
			moves = new ArrayList<List<String>>()
			{{
				add(new ArrayList<String>()
				{{
					add("28OU");
					add("38GI");
					add("47GI");
					add("49KI");
					add("58KI");
					add("19KY");
				}});
			}};
			limit = 50;
			score = 5;
		}});
		put("hirame", new Opening()
		{{
			moves = new ArrayList<List<String>>()
			{{
				add(new ArrayList<String>()
				{{
					add("68GI");
					add("59KI");
					add("49KI");
					add("38GI");
					add("28OU");
					add("27FU");
					add("37FU");
				}});
			}};
			limit = 40;
		}});
		// Its limit of 60 is shared only with millenium, and its score of 2 is the smallest score
		// set in the table.
		put("ginkan_anaguma", new Opening()
		{{
			moves = new ArrayList<List<String>>()
			{{
				add(new ArrayList<String>()
				{{
					add("27GI");
					add("18KY");
					add("19OU");
					add("38KI");
					add("29KE");
				}});
			}};
			limit = 60;
			score = 2;
		}});
		put("kinmuso", new Opening()
		{{
			moves = new ArrayList<List<String>>()
			{{
				// Builds three lists that are identical except for the last string, which is taken
				// from gi in order.
				final String[] gi = new String[]{"39GI", "28GI", "17GI"};
				// The bound 3 must match the length of gi. Each pass copies its string into the
				// final g, as ginkan does with king.
				for(int i=0; i < 3; i++) {
					final String g = gi[i];
					add(new ArrayList<String>()
					{{
						add("58KI");
						add("48KI");
						add("38OU");
						add("19KY");
						add(g);
					}});
				}
			}};
			limit = 40;
		}});
		// limit 20 is the lowest in the table.
		put("funa", new Opening()
		{{
			moves = new ArrayList<List<String>>()
			{{
				add(new ArrayList<String>()
				{{
					add("88KA");
					add("89KE");
					add("78OU");
					add("79GI");
					add("69KI");
					add("58KI");
				}});
			}};
			limit = 20;
		}});
		// tensyukaku has "!77GI" where tensyukaku_4mai has a plain 77GI. tensyukaku_4mai also
		// drops 88KA and adds 67KI.
		put("tensyukaku", new Opening()
		{{
			moves = new ArrayList<List<String>>()
			{{
				add(new ArrayList<String>()
				{{
					add("87OU");
					add("88KA");
					add("78GI");
					add("69KI");
					add("76FU");
					add("99KY");
					add("!77GI");
				}});
			}};
			limit = 40;
		}});
		put("tensyukaku_4mai", new Opening()
		{{
			moves = new ArrayList<List<String>>()
			{{
				add(new ArrayList<String>()
				{{
					add("87OU");
					add("78GI");
					add("69KI");
					add("76FU");
					add("99KY");
					add("77GI");
					add("67KI");
				}});
			}};
			limit = 50;
		}});
		put("masuda_mino", new Opening()
		{{
			moves = new ArrayList<List<String>>()
			{{
				add(new ArrayList<String>()
				{{
					add("88KA");
					add("79OU");
					add("89KE");
					add("99KY");
					add("78GI");
					add("69KI");
				}});
			}};
			limit = 40;
		}});
		// Its four strings are the first four of matsuo_anaguma, in the same order; "furiana" is
		// the only sym here that is not "-".
		put("ibiana", new Opening()
		{{
			moves = new ArrayList<List<String>>()
			{{
				add(new ArrayList<String>()
				{{
					add("99OU");
					add("98KY");
					add("89KE");
					add("88GI");
				}});
			}};
			limit = 50;
			sym = "furiana";
		}});
		put("matsuo_anaguma", new Opening()
		{{
			moves = new ArrayList<List<String>>()
			{{
				add(new ArrayList<String>()
				{{
					add("99OU");
					add("98KY");
					add("89KE");
					add("88GI");
					add("78KI");
					add("79GI");
					add("67KI");
					add("87FU");
				}});
			}};
			limit = 70;
		}});
		// Highest limit (100) and highest score (10) in the table.
		put("big4", new Opening()
		{{
			moves = new ArrayList<List<String>>()
			{{
				add(new ArrayList<String>()
				{{
					add("99OU");
					add("88KI");
					add("78KI");
					add("87GI");
					add("77GI");
					add("89KE");
					add("98KY");
				}});
			}};
			limit = 100;
			score = 10;
		}});
		// Both alternatives start with the same two strings; the first ends with 79GI and the
		// second with 79KI.
		put("millenium", new Opening()
		{{
			moves = new ArrayList<List<String>>()
			{{
				add(new ArrayList<String>()
				{{
					add("89OU");
					add("77KE");
					add("88GI");
					add("78KI");
					add("79GI");
				}});
				// A second alternative under the same name, with four strings instead of five.
				add(new ArrayList<String>()
				{{
					add("89OU");
					add("77KE");
					add("78KI");
					add("79KI");
				}});
			}};
			limit = 60;
		}});
		put("hakoiri", new Opening()
		{{
			moves = new ArrayList<List<String>>()
			{{
				add(new ArrayList<String>()
				{{
					add("88KA");
					add("78OU");
					add("79GI");
					add("68KI");
					add("69KI");
					add("87FU");
				}});
			}};
			limit = 40;
		}});
		put("ahiru", new Opening()
		{{
			moves = new ArrayList<List<String>>()
			{{
				add(new ArrayList<String>()
				{{
					add("58OU");
					add("68GI");
					add("48GI");
					add("79KI");
					add("39KI");
				}});
			}};
			limit = 40;
		}});
		// Here the "!"-prefixed string is second rather than last, so a prefixed string can sit at
		// any position in a list.
		put("gangi", new Opening()
		{{
			moves = new ArrayList<List<String>>()
			{{
				add(new ArrayList<String>()
				{{
					add("67GI");
					add("!77GI");
					add("78KI");
					add("58KI");
					add("69OU");
				}});
			}};
			limit = 40;
		}});
		put("doi", new Opening()
		{{
			moves = new ArrayList<List<String>>()
			{{
				add(new ArrayList<String>()
				{{
					add("77GI");
					add("67KI");
					add("58KI");
					add("78OU");
				}});
			}};
			limit = 40;
		}});
		put("elmo", new Opening()
		{{
			moves = new ArrayList<List<String>>()
			{{
				add(new ArrayList<String>()
				{{
					add("78OU");
					add("68GI");
					add("79KI");
				}});
			}};
			limit = 40;
			sym = "-";
		}});
	}};
}
