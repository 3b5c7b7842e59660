/*
 * Builds the keyed table of openings that OpeningBook.openings exposes. Each put stores one
 * opening under a distinct name. Most openings are written inline with double-brace initializers,
 * where anonymous subclasses of Opening, ArrayList and Variation fill their fields in instance
 * initializers. Six keys are instead given to dedicated Opening classes that generate repeated
 * variations. Every variation is a list of move strings plus a code string, and every opening
 * carries a limit and a score, with score left at the int default of 0 where it is not set. The
 * whole table is filled in the constructor.
 */
package fm.wars.gomoku;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Because this extends HashMap, lookups are by exact key, and iteration order does not follow the
 * order of the puts below. A repeated key would silently replace the earlier opening, so every
 * name must stay distinct.
 */
class OpeningTable extends HashMap<String, OpeningBook.Opening> {

    OpeningTable() {
        // ibisha has two variations. The first has the single move 28HI and the code 2726FU_, and
        // the opening has a limit of 20 and a score of -2.
        put("ibisha", new OpeningBook.Opening() {{
            variations = new ArrayList<OpeningBook.Variation>() {{
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("28HI");
                    }};
                    code = "2726FU_";
                }});
                // This variation sets only its code, so its moves field stays null rather than
                // holding an empty list. Anything reading moves has to allow for that.
                add(new OpeningBook.Variation() {{
                    code = "596*OU";
                }});
            }};
            limit = 20;
            score = -2;
        }});
        // aigakari: the second variation repeats the first variation's six moves and appends 28HI
        // and 25FU, eight moves in all, under a different code. The score stays 0.
        put("aigakari", new OpeningBook.Opening() {{
            variations = new ArrayList<OpeningBook.Variation>() {{
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("85fu");
                        add("22ka");
                        add("82hi");
                        add("88KA");
                        add("79GI");
                        add("77FU");
                    }};
                    code = "2625FU";
                }});
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("85fu");
                        add("22ka");
                        add("82hi");
                        add("88KA");
                        add("79GI");
                        add("77FU");
                        add("28HI");
                        add("25FU");
                    }};
                    code = "6978KI";
                }});
            }};
            limit = 12;
        }});
        // yokofu has one nine-move variation coded 2434HIfu. The entry 87_ ends in an underscore
        // where other entries have two letters, and it is stored verbatim.
        put("yokofu", new OpeningBook.Opening() {{
            variations = new ArrayList<OpeningBook.Variation>() {{
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("22ka");
                        add("32ki");
                        add("31gi");
                        add("86hi");
                        add("87_");
                        add("76FU");
                        add("88KA");
                        add("78KI");
                        add("79GI");
                    }};
                    code = "2434HIfu";
                }});
            }};
            limit = 18;
        }});
        // yokofutorase contains the nine yokofu moves with 23fu and 34fu inserted among them,
        // eleven in all, under code 2524FU_ and a limit of 15.
        put("yokofutorase", new OpeningBook.Opening() {{
            variations = new ArrayList<OpeningBook.Variation>() {{
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("22ka");
                        add("32ki");
                        add("31gi");
                        add("23fu");
                        add("86hi");
                        add("34fu");
                        add("87_");
                        add("76FU");
                        add("88KA");
                        add("78KI");
                        add("79GI");
                    }};
                    code = "2524FU_";
                }});
            }};
            limit = 15;
        }});
        // yokofu_33kaku and yokofu_33kei below have the same ten moves word for word and the same
        // limit of 19. Only their codes, 8877KA_ and 8977KE, tell them apart.
        put("yokofu_33kaku", new OpeningBook.Opening() {{
            variations = new ArrayList<OpeningBook.Variation>() {{
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("76hi");
                        add("22ka");
                        add("32ki");
                        add("31gi");
                        add("34fu");
                        add("24HI");
                        add("87_");
                        add("78KI");
                        add("79GI");
                        add("59OU");
                    }};
                    code = "8877KA_";
                }});
            }};
            limit = 19;
        }});
        // yokofu_85hi: six moves, code 2425HI_, limit 23.
        put("yokofu_85hi", new OpeningBook.Opening() {{
            variations = new ArrayList<OpeningBook.Variation>() {{
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("32ki");
                        add("34fu");
                        add("23fu");
                        add("22ka");
                        add("78KI");
                        add("77KA");
                    }};
                    code = "2425HI_";
                }});
            }};
            limit = 23;
        }});
        // aiyokofu has nine moves, four of them underscore entries (23_, 33_, 87_, 88_). It has
        // the same code as yokofu, 2434HIfu, but a limit of 21.
        put("aiyokofu", new OpeningBook.Opening() {{
            variations = new ArrayList<OpeningBook.Variation>() {{
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("76hi");
                        add("22gi");
                        add("32ki");
                        add("23_");
                        add("33_");
                        add("87_");
                        add("88_");
                        add("78KI");
                        add("79GI");
                    }};
                    code = "2434HIfu";
                }});
            }};
            limit = 21;
        }});
        // yokofu_45kaku is aiyokofu's nine moves with 34fu inserted fourth and 24HI appended,
        // eleven in all, under code 0065KA and a limit of 23.
        put("yokofu_45kaku", new OpeningBook.Opening() {{
            variations = new ArrayList<OpeningBook.Variation>() {{
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("76hi");
                        add("22gi");
                        add("32ki");
                        add("34fu");
                        add("23_");
                        add("33_");
                        add("87_");
                        add("88_");
                        add("78KI");
                        add("79GI");
                        add("24HI");
                    }};
                    code = "0065KA";
                }});
            }};
            limit = 23;
        }});
        // This move list matches yokofu_33kaku entry for entry, so an edit to one is not reflected
        // in the other. Only the code 8977KE differs.
        put("yokofu_33kei", new OpeningBook.Opening() {{
            variations = new ArrayList<OpeningBook.Variation>() {{
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("76hi");
                        add("22ka");
                        add("32ki");
                        add("31gi");
                        add("34fu");
                        add("24HI");
                        add("87_");
                        add("78KI");
                        add("79GI");
                        add("59OU");
                    }};
                    code = "8977KE";
                }});
            }};
            limit = 19;
        }});
        // yokofu_23fu: eleven moves including 33_ and 77_, code 0087FU, limit 13.
        put("yokofu_23fu", new OpeningBook.Opening() {{
            variations = new ArrayList<OpeningBook.Variation>() {{
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("86hi");
                        add("32ki");
                        add("22ka");
                        add("33_");
                        add("88KA");
                        add("25FU");
                        add("78KI");
                        add("76FU");
                        add("77_");
                        add("79GI");
                        add("39GI");
                    }};
                    code = "0087FU";
                }});
            }};
            limit = 13;
        }});
        // yagura has seven variations, the most of any inline entry. Its score is set explicitly
        // to 0, which equals the int default.
        put("yagura", new OpeningBook.Opening() {{
            variations = new ArrayList<OpeningBook.Variation>() {{
                // The first two variations share code 4958KI and differ only in their third move,
                // 48GI versus 39GI.
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("59OU");
                        add("68GI");
                        add("48GI");
                        add("82hi");
                    }};
                    code = "4958KI";
                }});
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("59OU");
                        add("68GI");
                        add("39GI");
                        add("82hi");
                    }};
                    code = "4958KI";
                }});
                // This variation and the next share code 5969OU and differ only in their second
                // move, 68GI versus 77GI.
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("78KI");
                        add("68GI");
                        add("82hi");
                    }};
                    code = "5969OU";
                }});
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("78KI");
                        add("77GI");
                        add("82hi");
                    }};
                    code = "5969OU";
                }});
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("77GI");
                        add("88KA");
                        add("69KI");
                        add("82hi");
                    }};
                    code = "5968OU";
                }});
                // The code *877GI begins with an asterisk, which is kept exactly as written.
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("59OU");
                        add("88KA");
                        add("28HI");
                        add("82hi");
                    }};
                    code = "*877GI";
                }});
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("68OU");
                        add("82hi");
                    }};
                    code = "7877GI";
                }});
            }};
            limit = 20;
            score = 0;
        }});
        // yagura_37gin: ten moves, code 4837GI, limit 30. The same code appears on chosoku37gin
        // further down, with different moves.
        put("yagura_37gin", new OpeningBook.Opening() {{
            variations = new ArrayList<OpeningBook.Variation>() {{
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("77GI");
                        add("78KI");
                        add("69OU");
                        add("79KA");
                        add("28HI");
                        add("36FU");
                        add("87FU");
                        add("41ou");
                        add("32ki");
                        add("82hi");
                    }};
                    code = "4837GI";
                }});
            }};
            limit = 30;
        }});
        // yagura_waki: eleven moves, code 7946KA. Its limit of 32 is the highest among the yagura
        // entries.
        put("yagura_waki", new OpeningBook.Opening() {{
            variations = new ArrayList<OpeningBook.Variation>() {{
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("77GI");
                        add("78KI");
                        add("67KI");
                        add("69OU");
                        add("28HI");
                        add("36FU");
                        add("87FU");
                        add("64ka");
                        add("32ki");
                        add("33gi");
                        add("41ou");
                    }};
                    code = "7946KA";
                }});
            }};
            limit = 32;
        }});
        // yagura_morishita has fourteen moves, the longest move list in the table, with code
        // 7968KA and a limit of 30.
        put("yagura_morishita", new OpeningBook.Opening() {{
            variations = new ArrayList<OpeningBook.Variation>() {{
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("77GI");
                        add("78KI");
                        add("67KI");
                        add("69OU");
                        add("48GI");
                        add("36FU");
                        add("28HI");
                        add("27FU");
                        add("41ou");
                        add("52ki");
                        add("62gi");
                        add("32ki");
                        add("33gi");
                        add("31ka");
                    }};
                    code = "7968KA";
                }});
            }};
            limit = 30;
        }});
        // yagura_35fu has twelve moves. It repeats yagura_morishita's list but drops 36FU, 27FU
        // and 62gi and appends 34fu, so 14 - 3 + 1 = 12. Its code is 3635FU.
        put("yagura_35fu", new OpeningBook.Opening() {{
            variations = new ArrayList<OpeningBook.Variation>() {{
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("77GI");
                        add("78KI");
                        add("67KI");
                        add("69OU");
                        add("48GI");
                        add("28HI");
                        add("41ou");
                        add("52ki");
                        add("32ki");
                        add("33gi");
                        add("31ka");
                        add("34fu");
                    }};
                    code = "3635FU";
                }});
            }};
            limit = 30;
        }});
        // yagura_akutsu: eight moves, code 8855KAfu, limit 28.
        put("yagura_akutsu", new OpeningBook.Opening() {{
            variations = new ArrayList<OpeningBook.Variation>() {{
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("69OU");
                        add("78KI");
                        add("49KI");
                        add("57GI");
                        add("36FU");
                        add("25FU");
                        add("28HI");
                        add("33gi");
                    }};
                    code = "8855KAfu";
                }});
            }};
            limit = 28;
        }});
        // yagura_nakabisha: five moves and a limit of 30. Its code, 2858HI, is shared with
        // nakabisha, furibisha, gokigen, ainakabisha and the aifuri list.
        put("yagura_nakabisha", new OpeningBook.Opening() {{
            variations = new ArrayList<OpeningBook.Variation>() {{
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("69OU");
                        add("78KI");
                        add("68GI");
                        add("88KA");
                        add("47GI");
                    }};
                    code = "2858HI";
                }});
            }};
            limit = 30;
        }});
        // This key and the other class-built entries receive this table, but they take their
        // variations from their own list classes.
        put("kakugawari", new KakugawariOpening(this));
        // kakugawari_ittezon: six moves, code 8822UM, limit 12. The same code is used by a
        // shiken_kakukoukan variation and by maruyama_vaccine.
        put("kakugawari_ittezon", new OpeningBook.Opening() {{
            variations = new ArrayList<OpeningBook.Variation>() {{
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("76FU");
                        add("78KI");
                        add("34fu");
                        add("28HI");
                        add("82hi");
                        add("85fu");
                    }};
                    code = "8822UM";
                }});
            }};
            limit = 12;
        }});
        put("kakugawari_koshikake", new KakugawariKoshikakeOpening(this));
        // kakugawari_hayakuri: thirteen moves starting with 00KA, code 3746GI, limit 30.
        put("kakugawari_hayakuri", new OpeningBook.Opening() {{
            variations = new ArrayList<OpeningBook.Variation>() {{
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("00KA");
                        add("76FU");
                        add("67FU");
                        add("57FU");
                        add("47FU");
                        add("36FU");
                        add("25FU");
                        add("28HI");
                        add("29KE");
                        add("82hi");
                        add("33gi");
                        add("32ki");
                        add("53fu");
                    }};
                    code = "3746GI";
                }});
            }};
            limit = 30;
        }});
        // kakugawari_bogin: twelve moves starting with 00KA and 00ka, code 2726GI, limit 30.
        put("kakugawari_bogin", new OpeningBook.Opening() {{
            variations = new ArrayList<OpeningBook.Variation>() {{
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("00KA");
                        add("00ka");
                        add("76FU");
                        add("57FU");
                        add("47FU");
                        add("37FU");
                        add("25FU");
                        add("28HI");
                        add("29KE");
                        add("19KY");
                        add("33gi");
                        add("32ki");
                    }};
                    code = "2726GI";
                }});
            }};
            limit = 30;
        }});
        // kakugawari_48kin_29hi has eleven moves, two of them with a leading exclamation mark. Its
        // code contains both an asterisk and a vertical bar, and all of these are stored exactly
        // as written.
        put("kakugawari_48kin_29hi", new OpeningBook.Opening() {{
            variations = new ArrayList<OpeningBook.Variation>() {{
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("00KA");
                        add("00ka");
                        add("76FU");
                        add("29HI");
                        add("48KI");
                        add("37KE");
                        add("!49OU");
                        add("!38OU");
                        add("19KY");
                        add("33gi");
                        add("32ki");
                    }};
                    code = "2*29HI|4948KI";
                }});
            }};
            // This limit of 44 matches kakugawari_koshikake; only migigyoku's 46 is higher.
            limit = 44;
        }});
        // furibisha has four variations, one for each of the codes 2858HI, 2868HI, 2878HI and
        // 2888HI, and each starts with 59OU. Only the 2858HI variation adds 27FU, the same rule
        // AifuriVariationMoves applies in code. The limit is 22 and the score -2.
        put("furibisha", new OpeningBook.Opening() {{
            variations = new ArrayList<OpeningBook.Variation>() {{
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("59OU");
                        add("27FU");
                    }};
                    code = "2858HI";
                }});
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("59OU");
                    }};
                    code = "2868HI";
                }});
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("59OU");
                    }};
                    code = "2878HI";
                }});
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("59OU");
                    }};
                    code = "2888HI";
                }});
            }};
            limit = 22;
            score = -2;
        }});
        // shiken has a single variation identical to furibisha's 2868HI one, the lone move 59OU.
        // Its score stays 0 where furibisha's is -2.
        put("shiken", new OpeningBook.Opening() {{
            variations = new ArrayList<OpeningBook.Variation>() {{
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("59OU");
                    }};
                    code = "2868HI";
                }});
            }};
            limit = 22;
        }});
        // shiken_kakukoukan: two variations coded 2868HI and 8822UM, limit 20, score 1.
        put("shiken_kakukoukan", new OpeningBook.Opening() {{
            variations = new ArrayList<OpeningBook.Variation>() {{
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("00KA");
                        add("00ka");
                        add("82hi");
                    }};
                    code = "2868HI";
                }});
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("68HI");
                        add("82hi");
                    }};
                    code = "8822UM";
                }});
            }};
            limit = 20;
            score = 1;
        }});
        // sanken is the same as shiken except that its code is 2878HI instead of 2868HI.
        put("sanken", new OpeningBook.Opening() {{
            variations = new ArrayList<OpeningBook.Variation>() {{
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("59OU");
                    }};
                    code = "2878HI";
                }});
            }};
            limit = 22;
        }});
        // hayaishida: two moves, code 7675FU, limit 3, score 1.
        put("hayaishida", new OpeningBook.Opening() {{
            variations = new ArrayList<OpeningBook.Variation>() {{
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("34fu");
                        add("28HI");
                    }};
                    code = "7675FU";
                }});
            }};
            limit = 3;
            score = 1;
        }});
        // sanken_2teme has the one-move list 34fu with code 2878HI and a score of 2. Its limit of
        // 2 is the smallest in the table, tied with pacman.
        put("sanken_2teme", new OpeningBook.Opening() {{
            variations = new ArrayList<OpeningBook.Variation>() {{
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("34fu");
                    }};
                    code = "2878HI";
                }});
            }};
            limit = 2;
            score = 2;
        }});
        // nakabisha has the same moves and code as furibisha's first variation, 59OU and 27FU
        // under 2858HI, but a score of 0.
        put("nakabisha", new OpeningBook.Opening() {{
            variations = new ArrayList<OpeningBook.Variation>() {{
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("59OU");
                        add("27FU");
                    }};
                    code = "2858HI";
                }});
            }};
            limit = 22;
        }});
        // gokigen has two variations sharing code 2858HI. The first has nine moves including 77FU,
        // 83fu and 22ka; the second has eight, with 76FU and 85fu instead. The limit is 7 and the
        // score 1.
        put("gokigen", new OpeningBook.Opening() {{
            variations = new ArrayList<OpeningBook.Variation>() {{
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("59OU");
                        add("56FU");
                        add("77FU");
                        add("34fu");
                        add("22ka");
                        add("82hi");
                        add("83fu");
                        add("43fu");
                        add("51ou");
                    }};
                    code = "2858HI";
                }});
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("59OU");
                        add("56FU");
                        add("76FU");
                        add("34fu");
                        add("85fu");
                        add("82hi");
                        add("43fu");
                        add("51ou");
                    }};
                    code = "2858HI";
                }});
            }};
            limit = 7;
            score = 1;
        }});
        // goki_chokyusen: six moves, code 5554FU, limit 12.
        put("goki_chokyusen", new OpeningBook.Opening() {{
            variations = new ArrayList<OpeningBook.Variation>() {{
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("86hi");
                        add("52ki");
                        add("41ki");
                        add("34fu");
                        add("58HI");
                        add("76FU");
                    }};
                    code = "5554FU";
                }});
            }};
            limit = 12;
        }});
        // taichosoku_sugai: nine moves and a limit of 15. Its code, 6766FU, is shared with pacman.
        put("taichosoku_sugai", new OpeningBook.Opening() {{
            variations = new ArrayList<OpeningBook.Variation>() {{
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("77KA");
                        add("58HI");
                        add("55FU");
                        add("48OU");
                        add("34fu");
                        add("42ou");
                        add("74fu");
                        add("73gi");
                        add("85fu");
                    }};
                    code = "6766FU";
                }});
            }};
            limit = 15;
        }});
        // mukai has the same two moves as nakabisha, 59OU and 27FU, but is coded 2888HI.
        put("mukai", new OpeningBook.Opening() {{
            variations = new ArrayList<OpeningBook.Variation>() {{
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("59OU");
                        add("27FU");
                    }};
                    code = "2888HI";
                }});
            }};
            limit = 22;
        }});
        // mukai_sakata: four moves starting with 00KA, code 2888HI, limit 12, score 2.
        put("mukai_sakata", new OpeningBook.Opening() {{
            variations = new ArrayList<OpeningBook.Variation>() {{
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("00KA");
                        add("77KI");
                        add("85fu");
                        add("34fu");
                    }};
                    code = "2888HI";
                }});
            }};
            limit = 12;
            score = 2;
        }});
        // direct_mukai: six moves, code 2888HI, limit 14, score 2. That code is shared with mukai,
        // mukai_sakata, furibisha and the aifuri list.
        put("direct_mukai", new OpeningBook.Opening() {{
            variations = new ArrayList<OpeningBook.Variation>() {{
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("00KA");
                        add("00ka");
                        add("77GI");
                        add("27FU");
                        add("87FU");
                        add("57FU");
                    }};
                    code = "2888HI";
                }});
            }};
            limit = 14;
            score = 2;
        }});
        // legspe: three moves, code 1918KY, limit 24.
        put("legspe", new OpeningBook.Opening() {{
            variations = new ArrayList<OpeningBook.Variation>() {{
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("00KA");
                        add("68HI");
                        add("28OU");
                    }};
                    code = "1918KY";
                }});
            }};
            limit = 24;
        }});
        // aifuri gets its eighteen variations from AifuriVariationList.
        put("aifuri", new AifuriOpening(this));
        // aisanken has 59OU then 32hi under code 2878HI, with a score of 2. This is exactly what
        // the aifuri list generates for 2878HI with reply 32hi.
        put("aisanken", new OpeningBook.Opening() {{
            variations = new ArrayList<OpeningBook.Variation>() {{
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("59OU");
                        add("32hi");
                    }};
                    code = "2878HI";
                }});
            }};
            limit = 22;
            score = 2;
        }});
        // ainakabisha has 59OU, 27FU and 52hi under code 2858HI, with a score of 2. This matches
        // the aifuri variation for 2858HI with reply 52hi.
        put("ainakabisha", new OpeningBook.Opening() {{
            variations = new ArrayList<OpeningBook.Variation>() {{
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("59OU");
                        add("27FU");
                        add("52hi");
                    }};
                    code = "2858HI";
                }});
            }};
            limit = 22;
            score = 2;
        }});
        // Each of the three taifuri entries generates four variations, one for each reply 22hi,
        // 32hi, 42hi and 52hi.
        put("taifuri", new TaifuriOpening(this));
        put("taifuri_kyusen", new TaifuriKyusenOpening(this));
        put("taifuri_jikyusen", new TaifuriJikyusenOpening(this));
        // chosoku37gin: nine moves, code 4837GI as in yagura_37gin, limit 14.
        put("chosoku37gin", new OpeningBook.Opening() {{
            variations = new ArrayList<OpeningBook.Variation>() {{
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("76FU");
                        add("88KA");
                        add("68OU");
                        add("49KI");
                        add("36FU");
                        add("25FU");
                        add("33ka");
                        add("52hi");
                        add("55fu");
                    }};
                    code = "4837GI";
                }});
            }};
            limit = 14;
        }});
        // taigoki_chokyusen: five moves, code 2524FU, limit 10.
        put("taigoki_chokyusen", new OpeningBook.Opening() {{
            variations = new ArrayList<OpeningBook.Variation>() {{
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("58KI");
                        add("76FU");
                        add("55fu");
                        add("34fu");
                        add("52hi");
                    }};
                    code = "2524FU";
                }});
            }};
            limit = 10;
        }});
        // maruyama_vaccine: three moves, code 8822UM, limit 7.
        put("maruyama_vaccine", new OpeningBook.Opening() {{
            variations = new ArrayList<OpeningBook.Variation>() {{
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("25FU");
                        add("52hi");
                        add("54fu");
                    }};
                    code = "8822UM";
                }});
            }};
            limit = 7;
        }});
        // maruyama_vaccine_sato: six moves starting with 00KA, code 9796FU, limit 9.
        put("maruyama_vaccine_sato", new OpeningBook.Opening() {{
            variations = new ArrayList<OpeningBook.Variation>() {{
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("00KA");
                            add("25FU");
                            add("76FU");
                            add("22gi");
                            add("52hi");
                            add("54fu");
                    }};
                    code = "9796FU";
                }});
            }};
            limit = 9;
        }});
        // sujichigai: six moves, code 0045KA, limit 6.
        put("sujichigai", new OpeningBook.Opening() {{
            variations = new ArrayList<OpeningBook.Variation>() {{
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("22gi");
                        add("34fu");
                            add("82hi");
                            add("41ki");
                            add("71gi");
                            add("76FU");
                    }};
                    code = "0045KA";
                }});
            }};
            limit = 6;
        }});
        // migigyoku has four variations built from two opening pairs, 58KI then 47GI and 47GI then
        // 38KI. Each pair is finished either by 48OU under code 2829HI or by 29HI under code
        // 5948OU. Its limit of 46 is the largest in the table.
        put("migigyoku", new OpeningBook.Opening() {{
            variations = new ArrayList<OpeningBook.Variation>() {{
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("58KI");
                        add("47GI");
                            add("48OU");
                    }};
                    code = "2829HI";
                }});
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("58KI");
                        add("47GI");
                            add("29HI");
                    }};
                    code = "5948OU";
                }});
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("47GI");
                        add("38KI");
                            add("48OU");
                    }};
                    code = "2829HI";
                }});
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("47GI");
                        add("38KI");
                            add("29HI");
                    }};
                    code = "5948OU";
                }});
            }};
            limit = 46;
        }});
        // kakutofu: two moves, code 8786FU, limit 3.
        put("kakutofu", new OpeningBook.Opening() {{
            variations = new ArrayList<OpeningBook.Variation>() {{
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("76FU");
                        add("34fu");
                    }};
                    code = "8786FU";
                }});
            }};
            limit = 3;
        }});
        // pacman: the single move 34fu, code 6766FU, limit 2.
        put("pacman", new OpeningBook.Opening() {{
            variations = new ArrayList<OpeningBook.Variation>() {{
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("34fu");
                    }};
                    code = "6766FU";
                }});
            }};
            limit = 2;
        }});
        // migishiken: three moves, code 2848HI, limit 30.
        put("migishiken", new OpeningBook.Opening() {{
            variations = new ArrayList<OpeningBook.Variation>() {{
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("67FU");
                        add("46FU");
                        add("76FU");
                    }};
                    code = "2848HI";
                }});
            }};
            limit = 30;
        }});
        // ureshino: the single move 68GI, code 8879KA, limit 4.
        put("ureshino", new OpeningBook.Opening() {{
            variations = new ArrayList<OpeningBook.Variation>() {{
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("68GI");
                    }};
                    code = "8879KA";
                }});
            }};
            limit = 4;
        }});
        // sodebisha has two one-move variations that mirror each other: 36FU with code 2838HI, and
        // 38HI with code 3736FU. The limit is 6.
        put("sodebisha", new OpeningBook.Opening() {{
            variations = new ArrayList<OpeningBook.Variation>() {{
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("36FU");
                    }};
                    code = "2838HI";
                }});
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("38HI");
                    }};
                    code = "3736FU";
                }});
            }};
            limit = 6;
        }});
        // murata has twelve moves and an empty code string, the only variation in the table whose
        // code is empty. The limit is 18.
        put("murata", new OpeningBook.Opening() {{
            variations = new ArrayList<OpeningBook.Variation>() {{
                add(new OpeningBook.Variation() {{
                    moves = new ArrayList<String>() {{
                        add("87FU");
                        add("88KA");
                        add("89KE");
                        add("77FU");
                        add("78KI");
                        add("67FU");
                        add("68GI");
                        add("56FU");
                        add("59OU");
                        add("48GI");
                        add("49KI");
                        add("28HI");
                    }};
                    code = "";
                }});
            }};
            limit = 18;
        }});
    }
}
