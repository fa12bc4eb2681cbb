/*
 * Polls an HTTP status page on a background thread and shows a switch front panel with LED and
 * port-connector images. init() reads the applet parameters, loads the images and places LED
 * objects; start() launches run(), which fetches text with fetch_status(), cuts out the status
 * body, and lets translate_to_value() set each LED's value and changed flag. run() then asks for a
 * repaint of each changed LED and clears its flag, and paint() redraws the panel with
 * change_led(), which picks an image from the LED value. The model flags decide which ports and
 * LEDs are drawn and refreshed.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class swh2109led extends Applet implements Runnable {
    String ServerIp = "";
    int ServerPort = 80;
    String file = "";
    /**
     * Counts successful fetches; it only sets the wording of the console log line.
     */
    long cnt = 0;
    
    String background = "";
    String gray = "";
    String green = "";
    String orange = "";
    String red_gray = "";
    String green_gray = "";
    String linkup = "";
    String linkdown = "";
    /**
     * Pause between polls in milliseconds, since it is passed straight to Thread.sleep.
     */
    int Interval;   

    Image img_bg;
    Image img_green;
    Image img_gray;
    Image img_orange;
    Image img_red_gray;
    Image img_green_gray;
    Image img_linkdown;
    Image img_linkup;

    /**
     * Marks the current poll thread; run() keeps looping only while it is the thread named here.
     */
    volatile Thread t = null;
    volatile boolean running = false;
    
    int DEFAULT_PORT_NUM = 10;   
    /**
     * Number of ports drawn and refreshed: 10 by default, 9 with swh2109c, 8 with nofiber2. The
     * LED arrays keep all ten slots, so translate_to_value can still write ports beyond this
     * count.
     */
    int REAL_PORT_NUM = DEFAULT_PORT_NUM;
    boolean NoFiber1 = false;
    boolean NoFiber2 = false;
    boolean SWH2109C = false;
    boolean ESH2109 = false;

    /**
     * Origin and size of the port connector images; connector n is drawn at tp_x + n * tp_width,
     * so port 2 sits at 357 + 114 = 471.
     */
    int tp_x = 357;
    int tp_y = 31;
    int tp_width = 57;
    int tp_height = 56;

    /**
     * One indicator: top-left corner of its 11x11 image, a value code read by change_led, and a
     * flag set by translate_to_value and cleared by run() once a repaint is requested. Each starts
     * gray and unchanged.
     */
    class LED {
        int x;
        int y;
        int value;
        boolean changed;

        LED(int m_x, int m_y) {
            x = m_x;
            y = m_y;
            value = 1;
            changed = false;
        }
    }

    LED led_link[] = new LED[DEFAULT_PORT_NUM];
    LED led_speed[] = new LED[DEFAULT_PORT_NUM];
    LED led_duplex[] = new LED[DEFAULT_PORT_NUM];
    LED led_console;
    LED led_power;
    LED led_tp;
    LED led_fiber;

    Color line_color;
    String up_time = "none";
    String utc_date = "none";
    String utc_time = "none";

    public swh2109led() {
        try {
            jbInit();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void init() {
        ServerIp = getParameter("ip");
        // port, interval, nofiber1, nofiber2, swh2109c and esh2109 must all be integer strings,
        // because Integer.parseInt throws NumberFormatException on a missing (null) or non-numeric
        // parameter.
        ServerPort = Integer.parseInt(getParameter("port"));
        file = getParameter("file");
        background = getParameter("background");
        green = getParameter("green");
        gray = getParameter("gray");

        orange = getParameter("orange");
        red_gray = getParameter("red_gray");
        green_gray = getParameter("green_gray");

        linkdown = getParameter("linkdown"); 
        linkup = getParameter("linkup");   

        img_bg = getImage(getCodeBase(), background);
        img_green = getImage(getCodeBase(), green);
        img_gray = getImage(getCodeBase(), gray);

        img_orange = getImage(getCodeBase(), orange);
        img_red_gray = getImage(getCodeBase(), red_gray);
        img_green_gray = getImage(getCodeBase(), green_gray);
        
        img_linkdown = getImage(getCodeBase(), linkdown);
        img_linkup = getImage(getCodeBase(), linkup);
        
        Interval = Integer.parseInt(getParameter("interval")); 
        // A flag is set only when its parameter is exactly 1; any other number leaves it false.
        if (Integer.parseInt(getParameter("nofiber1")) ==1){
			NoFiber1 = true;
		}
		if (Integer.parseInt(getParameter("nofiber2")) ==1){
			NoFiber2 = true;
		}
		if (Integer.parseInt(getParameter("swh2109c")) ==1){
			SWH2109C = true;
		}
		if (Integer.parseInt(getParameter("esh2109")) ==1){
			ESH2109 = true;
		}
		if (SWH2109C ==true){
			REAL_PORT_NUM = 9;
		}
		// Checked after SWH2109C, so when both flags are set the port count ends at 8.
		if (NoFiber2 ==true){
			REAL_PORT_NUM = 8;
		}
        // Rows are 20 px apart (link at y 31, speed at 51, duplex at 71) and columns 20 px apart.
        // From port 6 the base shifts left by 2 px: port 5 is at 112 + 100 = 212, port 6 at 110 +
        // 120 = 230.
        int x = 112;
        int y = 31;
        // link, speed, duplex status
        for (int port = 0; port < DEFAULT_PORT_NUM; port++) {
			if(port > 5){
				x = 110;
			}
			led_link[port] = new LED(x + port * 20, y + 0);
			led_speed[port] = new LED(x + port * 20, y + 20);
			led_duplex[port] = new LED(x + port * 20, y + 40);
        }
        
        // console, power
        led_console = new LED(52, 51);
        led_power = new LED(52, 71);

        // tp, fiber
        led_tp = new LED(250, 11);
        led_fiber = new LED(270, 11);

        // line color
        line_color = new Color(249, 223, 22);
    }

    public void start() {
        // Each start() makes a new thread; an older thread sees that t no longer names it and
        // leaves its loop after its current pass.
        t = new Thread(this);
        running = true;
        System.out.println("t.start()!");
        t.start();

    }

    public void stop() {
        // The poll thread only checks this flag once per loop, so it can still finish one fetch
        // and one sleep after stop(). A start() in that time does not keep it going, since t then
        // names the new thread.
        running = false;
    }

    public void destroy() {
    }

    /**
     * Values 2 to 5 pick green, orange, red_gray and green_gray; 1, 0 and any other value fall to
     * the default and draw gray.
     */
    public void change_led(Graphics g, LED led) {

        switch (led.value) {
            case 2:
                g.drawImage(img_green, led.x, led.y, 11, 11, this);
                break;
            case 3:
                g.drawImage(img_orange, led.x, led.y, 11, 11, this);
                break;
            case 4:
                g.drawImage(img_red_gray, led.x, led.y, 11, 11, this);
                break;
            case 5:
                g.drawImage(img_green_gray, led.x, led.y, 11, 11, this);
                break;
            case 1: //gray
            default:
                g.drawImage(img_gray, led.x, led.y, 11, 11, this);
                break;
        }
    }

    public void paint(Graphics g) {
    	int port =0;
		int x = tp_x;
		int y = tp_y;
		int width = tp_width;
		int height = tp_height;
        // The background is scaled to 910x98 and covers everything, so every LED and connector
        // must be redrawn after it.
        g.drawImage(img_bg, 0, 0, 910, 98, this);
        // The yellow lines and the tp and fiber LEDs appear only when none of nofiber2, swh2109c
        // or esh2109 is set; run() uses the same test before refreshing those two LEDs.
        if(NoFiber2 ==false&&SWH2109C ==false&&ESH2109 ==false){
			g.setColor(line_color);
			g.drawLine(254, 27, 275, 27);
			g.drawLine(275, 64, 295, 64);
		}	
		change_led(g, led_console);
        change_led(g, led_power);
        if(NoFiber2 ==false&&SWH2109C ==false&&ESH2109 ==false){
			change_led(g, led_tp);
			change_led(g, led_fiber);
		}
        for (port = 0; port < REAL_PORT_NUM; port++) {
	    // With esh2109, port 8 is skipped entirely and port 9 draws only its link LED, because the
	    // port-9 test is nested inside this one. Only ports 0 to 7 have a connector image.
	    if(ESH2109 ==false||port !=8){
			if(port < 8){
				// A link value of 2 (green) shows the connector as up; every other value shows it
				// as down.
				if(led_link[port].value == 2){
					g.drawImage(img_linkup, x+(width*(port)), y, width, height, this);
				}else{
					g.drawImage(img_linkdown, x+(width*(port)), y, width, height, this);
				}
			}
            change_led(g, led_link[port]);
	    if(ESH2109 ==false||port !=9){
			change_led(g, led_speed[port]);
            change_led(g, led_duplex[port]);
	    }
		}
        }
    }

    public void run() {
		int port =0;
		int x = tp_x;
		int y = tp_y;
		int width = tp_width;
		int height = tp_height;
		// Ends when stop() clears running or a newer start() replaces t.
		while (running && t == Thread.currentThread()) {             	
			String body="";
			// fetch_status() prefixes its result with "empty", so the body is cut from the first "CPU"
			// to the last ";", and that final ";" is dropped. If "CPU" is absent, or no ";" follows
			// it, the body stays "" and translate_to_value turns every LED gray.
			String allstr = fetch_status();
		    int beginindex = allstr.indexOf("CPU");
		    int endindex = allstr.lastIndexOf(";");
		    if (beginindex >= 0 && endindex > beginindex) {
				body = allstr.substring(beginindex, endindex);
			}

			try {
				// A NumberFormatException from bad status text is only logged; LEDs updated before
				// the failing field keep their new values.
				translate_to_value(body);
			} catch (Exception e1) {
				System.out.println(e1.toString());
			}
			
			try {
				for (port = 0; port < REAL_PORT_NUM; port++) {
				if(ESH2109 ==false||port !=8){
					if (led_link[port].changed == true) {
						// A link change also repaints a strip beginning at tp_x, since paint()
						// picks the connector image from the link value.
						repaint(x, y, x+(port)*width, height);
						repaint(led_link[port].x, led_link[port].y, 11, 11);
						led_link[port].changed = false;
					}
				if(ESH2109 ==false||port !=9){
					if (led_speed[port].changed == true) {
						repaint(led_speed[port].x, led_speed[port].y, 11, 11);
						led_speed[port].changed = false;
					}
					if (led_duplex[port].changed == true) {
						repaint(led_duplex[port].x, led_duplex[port].y, 11, 11);
						led_duplex[port].changed = false;
					}
				}		
                }
			}
              	
            	// Console and power LEDs are refreshed on every model; tp and fiber only on the
            	// base model.
            	if (led_console.changed == true) {
					repaint(led_console.x, led_console.y, 11, 11);
					led_console.changed = false;
				}
	        	if (led_power.changed == true) {
					repaint(led_power.x, led_power.y, 11, 11);
					led_power.changed = false;
				}             	
            	if(NoFiber2 ==false&&SWH2109C ==false&&ESH2109 ==false){
					if (led_tp.changed == true) {
						repaint(led_tp.x, led_tp.y, 11, 11);
						led_tp.changed = false;
					}
					if (led_fiber.changed == true) {
						repaint(led_fiber.x, led_fiber.y, 11, 11);
						led_fiber.changed = false;
					}
				}
	              
            } catch (Exception e) {
                System.out.println(e.toString());
            }

            try {
                // An interrupted sleep is logged and the loop carries on.
                Thread.sleep(Interval);
            } catch (Exception e) {
				System.out.println(e.toString());
            }
       }
	}

	public String testScriptToApplet() {  
        return "ACK";
    }
    
	public String fetch_status() {
		String result = "empty";
		InputStream is = null;
		BufferedReader br = null;
		try {
			URL u = new URL("http://" + ServerIp + ":" + ServerPort + file);
			URLConnection uc = u.openConnection();
			is = uc.getInputStream();
			br = new BufferedReader(new InputStreamReader(is));
			String line = "";
			while ((line = br.readLine()) != null) {
				result = result + line;
			}
			is.close();
			br.close();
			is = null;
			br = null;
			cnt++;                     
			if(cnt <=1)
				System.out.println("connect to server " + cnt +" time.");
			else
				System.out.println("connect to server " + cnt +" times.");
		} catch (Exception e) {
		    	System.out.println(e.toString());
				try {
					if(is != null) is.close();
					if(br != null) br.close();
		   		} catch (Exception ex) {
					System.out.println(ex.toString());
		    	}
		    	// Any failure returns "exception", which holds no "CPU", so run() passes an empty
		    	// body and all LEDs turn gray.
		    	result="exception";
		}
		return result;
    }
    
    /**
     * Counts separator matches to size the array, then fills it. After the counting loop x is
     * always -1, so one slot is always added past the last separator. Tracing "a;b;": matches at 1
     * and 3 give 3 slots, filled as "a", "b", "". Empty text gives one empty string. Each match
     * advances by one character, which suits the single-character separators used here.
     */
    public String[] split(String text, String separator) {
		int lengthcount = 0;
		int x = 0;
		while ((x = text.indexOf(separator, x)) >= 0) {
	   		lengthcount++;
	    	x++;
		}
		if (x <= text.length()) {
		    lengthcount++;
		}
		
		String elements[] = new String[lengthcount];
      	x =0;                             
		int y=0;
		for (int returncount = 0; returncount < lengthcount; returncount++) {
	    	if ((y = text.indexOf(separator, x)) >= 0) {
				elements[returncount] = text.substring(x, y);
				x = y + 1;
	    	} else if (x <= text.length()) {
				elements[returncount] = text.substring(x, text.length());
		    }
		}
		return elements;
    }
    
    public void translate_to_value(String allbody) {
		int value;
    	String[] names ={"Port00", "Port01", "Port02", "Port03","Port04","Port05","Port06","Port07", "Port08", "Port09","CPU"};
        String[] entries;
        int i;
        
        // No usable data: all ten ports and the four panel LEDs are set to 1 (gray), not only the
        // ports that are drawn.
        if (allbody.equals("")||allbody.equals("exception")){
			value =1;
           	if (led_console.value != value) {
    			led_console.value = value;
				led_console.changed = true;
            }
            if (led_power.value != value) {
    			led_power.value = value;
				led_power.changed = true;
	        }
	        if (led_tp.value != value) {
    			led_tp.value = value;
				led_tp.changed = true;
	        }
	        if (led_fiber.value != value) {
    			led_fiber.value = value;
				led_fiber.changed = true;
   			}
			for (int j = 0; j < DEFAULT_PORT_NUM; j++) {
				if (led_link[j].value != value) {
					led_link[j].value = value;
					led_link[j].changed = true;
				}
				if (led_speed[j].value != value) {
					led_speed[j].value = value;
					led_speed[j].changed = true;
				}
				if (led_duplex[j].value != value) {
					led_duplex[j].value = value;
					led_duplex[j].changed = true;
				}
        	}	 
	  	}else{
        	// Each entry is matched by substring against the names, and the text after its first
        	// "=" is split on commas. For example "Port03=2,3,2" sets link green, speed orange and
        	// duplex green. An entry with no "=" gives beginIndex 0, so the whole entry is used.
        	entries = split(allbody, ";");
         	for (i = 0; i < entries.length; i++) {
				String entry = entries[i]; // i.e "Port00=0,0,0"
				for (int j = 0; j < names.length; j++) {
		    		if (entry.indexOf(names[j]) != -1){
		            	int beginIndex = entry.indexOf("=") + 1;
		           		int endIndex = entry.length();
                   		String status = entry.substring(beginIndex, endIndex); //link,speed,duplex or console,power,tp,fiber,up time,date,time
                   		String[] statusArray = split(status, ","); //statusArray[0]=link status, [1]=speed status, [2]=duplex status
                    	for (int k = 0; k < statusArray.length; k++) {
                   	    	// Only the first four fields are parsed as integers; the uptime, date
                   	    	// and time fields that follow keep their text and use value 0.
                   	    	if (k < 4) value = Integer.parseInt(statusArray[k]); else value =0;         //value: string to int	
                     		if (names[j].equals("CPU")) {
								switch (k) {
					    			// For the CPU entry, field 0 is console and fields 1 to 3 are
					    			// power, tp and fiber. Fields 4 to 6 are stored as text, and
					    			// any field from 7 on falls here with value 0.
					    			default:
											if (led_console.value != value) {
												led_console.value = value;
												led_console.changed = true;
											}
									break;
 									case 1:       
                           				if (led_power.value != value) {
								   			led_power.value = value;
											led_power.changed = true;
                              			}
								    break;
                            		case 2:
									if (led_tp.value != value) {
										led_tp.value = value;
										led_tp.changed = true;
								    }
                                break;
								case 3:
                            		if (led_fiber.value != value) {
										led_fiber.value = value;
										led_fiber.changed = true;
									}
								break;
								case 4:
                            		up_time = statusArray[k];
								break;
								case 5:
                           			utc_date = statusArray[k];
                                break;
								case 6:
                            		utc_time = statusArray[k];
                                break;
								}
							}else{   // not CPU
                        		switch (k) {
                        			// For a port entry, field 0 sets link, 1 speed and 2 duplex; a
                        			// fourth field also lands here and overwrites link with its
                        			// parsed value.
                        			default:
										if (led_link[j].value != value) {
											led_link[j].value = value;
											led_link[j].changed = true;
									    }
									break;
                        			case 1:
										if (led_speed[j].value != value) {
                           					led_speed[j].value = value;
                           					led_speed[j].changed = true;
                          				}
                               		break;
                        			case 2:
                         	  			if (led_duplex[j].value != value) {
								   			led_duplex[j].value = value;
								   			led_duplex[j].changed = true;
                             		  	}
                          	    	break;
                       			 	}
						        }
							}
                  	      }						
                    }
                }        
             }
       }

    public String getAppletInfo() {
      return "Applet versin 1.0";
    }
	
    /**
     * Called from the constructor and empty, so all setup comes from the field initialisers and
     * init().
     */
    private void jbInit() throws Exception {

    }
}
