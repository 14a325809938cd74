#!/usr/bin/env python3
"""Stand-in for the sales app's PHP API server, written for local runs and tests.

Python 3 standard library only. State is loaded from seed.json (beside this file) at start and kept
in memory; nothing is written back. Endpoints live under /api/ (the app's server_url
http://127.0.0.1:18765/ plus server_api "api/"); README.md names it.

    python3 stubs/api/server.py [--port 18765] [--seed path/to/seed.json]

Seeded logins (plain passwords; seed.json stores their lower-case md5 hex, as the app sends them):
    demo / demo123 and alice / alice123 (company "Harbour Trading"), bob / bob123 ("Harbour Foods").

Simplifications: one stock pool shared by both companies and all warehouses (warehouse_code is only
checked to be known); branches, warehouses, reasons and stock items are shared by both companies;
accepted return orders are recorded but do not put stock back.
"""
import argparse
import calendar
import html
import json
import os
import secrets
import sys
import threading
from datetime import date, datetime, timedelta
from decimal import ROUND_HALF_UP, Decimal, InvalidOperation
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
LOCK = threading.Lock()
S = {}  # the whole in-memory state, filled by load()
EXPIRED = {"session": {"status": "NO", "message": "Session expired, please sign in again"}}
WEEKDAYS = ["MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY", "SUNDAY"]
HEADER_KEYS = ["document_no", "document_date", "delivery_date", "customer_id", "customer_code", "customer_name",
               "customer_address", "customer_name_bill_to", "customer_address_bill_to", "customer_contact",
               "site_id", "site_code", "site_name", "site_address", "po_no", "remark", "internal_remark"]
LINE_KEYS = ["stock_id", "stock_code", "stock_name", "scan_code", "vendor_code", "vendor_name", "brand_code",
             "brand_name", "category_code", "category_name", "uom", "base_uom", "uom_conversion", "quantity",
             "base_quantity", "tax_code", "base_unit_price", "unit_price", "discount_percentage", "discount_amount",
             "discount_percentage_2", "total_discount", "tax_percentage", "tax_amount", "before_tax_amount",
             "total_amount", "batch"]
RO_LINE_KEYS = LINE_KEYS + ["expiry_date", "reason"]
PREFIX = {"SO": "SO", "RO": "RO", "DRAFT": "DR"}

# ---------------------------------------------------------------- small helpers
def dec(value, default="0"):
    try:
        return Decimal(str(value).strip() or default)
    except (InvalidOperation, ValueError):
        return Decimal(default)

def money(x):
    return str(Decimal(x).quantize(Decimal("0.01"), ROUND_HALF_UP))

def qty_str(x):
    """Balance quantities are integer strings."""
    return str(Decimal(x).quantize(Decimal("1"), ROUND_HALF_UP))

def parse_date(s):
    """Accepts yyyy-MM-dd (what the app sends) and dd/MM/yyyy; None when unparseable."""
    for fmt in ("%Y-%m-%d", "%d/%m/%Y"):
        try:
            return datetime.strptime(str(s).strip()[:10], fmt).date()
        except ValueError:
            pass
    return None

def iso(d):
    return d.strftime("%Y-%m-%d")

def month_shift(d, months):
    m = d.month - 1 + months
    return d.year + m // 12, m % 12 + 1

def seed_date(spec, today):
    """month_offset 0 = this month; the day is clamped to today (this month) or to the month's end."""
    y, m = month_shift(today, spec.get("month_offset", 0))
    last = today.day if (y, m) == (today.year, today.month) else calendar.monthrange(y, m)[1]
    return date(y, m, max(1, min(int(spec.get("day", 1)), last)))

def line_totals(price, qty, d1="0", damt="0", d2="0", tax="0"):
    """Same arithmetic as ActivityDocumentSalesOrder.calculateItemTotals."""
    price, qty, d1, damt, d2, tax = map(dec, (price, qty, d1, damt, d2, tax))
    gross = (price * qty).quantize(Decimal("0.01"), ROUND_HALF_UP) if qty != 0 else Decimal(0)
    a1 = d1 / 100 * gross
    a2 = (d2 / 100 * (gross - a1 - damt)) if d1 != 0 else Decimal(0)
    disc = (a1 + damt + a2).quantize(Decimal("0.01"), ROUND_HALF_UP)
    before = (gross - disc).quantize(Decimal("0.01"), ROUND_HALF_UP)
    tax_amt = (before * tax / 100).quantize(Decimal("0.01"), ROUND_HALF_UP)
    return money(disc), money(before), money(tax_amt), money(before + tax_amt)

# ---------------------------------------------------------------- state
def load(seed_path):
    with open(seed_path, encoding="utf-8") as f:
        seed = json.load(f)
    today = date.today()
    S.clear()
    S.update(companies={c["name"]: c for c in seed["companies"]}, users=seed["users"],
             branches=seed["branches"], warehouses=seed["warehouses"], reasons=seed["reasons"],
             customers=seed["customers"], sessions={}, visits=[], next_id=1,
             counters={"SO": 0, "RO": 0, "DRAFT": 0}, docs={"SO": [], "RO": [], "DRAFT": []}, comments=[])
    for c in S["customers"]:
        c.setdefault("name_bill_to", c["name"])
        c.setdefault("address_bill_to", c["address"])
    items, bal_id = [], 0
    for it in seed["stock_items"]:
        batches = []
        for name, expiry_days, quantity in it["batches"]:
            bal_id += 1
            expiry = iso(today + timedelta(days=expiry_days)) if expiry_days is not None else ""
            batches.append({"id": str(bal_id), "batch": name, "expiry_date": expiry, "quantity": Decimal(quantity)})
        items.append(dict(it, batches=batches))
    S["items"] = items
    for kind, key in (("SO", "sales_orders"), ("RO", "return_orders"), ("DRAFT", "drafts")):
        for spec in seed.get(key, []):
            add_seed_doc(kind, spec, today)
    for c in seed.get("comments", []):
        S["comments"].append(dict(c, date=iso(today - timedelta(days=c.get("day_offset", 0)))))

def item_by(code=None, stock_id=None):
    for it in S["items"]:
        if (code and it["code"] == code) or (stock_id and it["id"] == stock_id):
            return it
    return None

def customer_by(company, code=None, cid=None):
    for c in S["customers"]:
        if c["company"] == company and ((code and c["code"] == code) or (cid and c["id"] == cid)):
            return c
    return None

def find(lst, **kw):
    """First record whose fields equal all of kw; None when a wanted value is empty."""
    if not all(kw.values()):
        return None
    return next((x for x in lst if all(x.get(k) == v for k, v in kw.items())), None)

def price_for(item, group):
    return next((p for g, p in item["prices"] if g == group), item["prices"][0][1] if item["prices"] else "0.00")

def uom_rate(item, uom):
    return next((r for c, r in item["uoms"] if c == uom), "1")

def batch_rec(item, batch):
    return next((b for b in item["batches"] if b["batch"] == batch), None)

def item_out(it):
    """An inventory.php entry (snake_case, every value a string)."""
    return {"id": it["id"], "code": it["code"], "name": it["name"], "scan_code": it["scan_code"],
            "category_code": it["category"][0], "category_name": it["category"][1],
            "vendor_code": it["vendor"][0], "vendor_name": it["vendor"][1],
            "brand_code": it["brand"][0], "brand_name": it["brand"][1], "costing_mode": it["costing_mode"],
            "base_uom": it["base_uom"], "cost": it["cost"], "tax_code": it["tax_code"], "tax_perc": it["tax_perc"],
            "batch_control": it["batch_control"], "uoms": [{"code": c, "rate": r} for c, r in it["uoms"]],
            "prices": [{"group_code": g, "unit_price": p} for g, p in it["prices"]]}

def customer_out(c):
    keys = ["id", "code", "name", "address", "name_bill_to", "address_bill_to", "contact_person", "telephone",
            "mobile_phone", "price_group", "credit_blocked", "zone"]
    return dict({k: str(c.get(k, "")) for k in keys}, sites=[dict(s) for s in c.get("sites", [])])

def build_line(item, uom, quantity, batch, price_group, reason=None):
    rate = uom_rate(item, uom)
    base_price = price_for(item, price_group)
    price = money(dec(base_price) * dec(rate))  # prices are per base uom
    disc, before, tax, total = line_totals(price, quantity, tax=item["tax_perc"])
    line = {"stock_id": item["id"], "stock_code": item["code"], "stock_name": item["name"],
            "scan_code": item["scan_code"], "vendor_code": item["vendor"][0], "vendor_name": item["vendor"][1],
            "brand_code": item["brand"][0], "brand_name": item["brand"][1], "category_code": item["category"][0],
            "category_name": item["category"][1], "uom": uom, "base_uom": item["base_uom"], "uom_conversion": rate,
            "quantity": str(quantity), "base_quantity": qty_str(dec(quantity) * dec(rate)),
            "tax_code": item["tax_code"], "base_unit_price": base_price, "unit_price": price, "discount_percentage": "0.00",
            "discount_amount": "0.00", "discount_percentage_2": "0.00", "total_discount": disc,
            "tax_percentage": item["tax_perc"], "tax_amount": tax, "before_tax_amount": before,
            "total_amount": total, "batch": batch}
    if reason is not None:
        b = batch_rec(item, batch)
        line.update(expiry_date=b["expiry_date"] if b else "", reason=reason)
    return line

def add_seed_doc(kind, spec, today):
    cust = customer_by(spec["company"], code=spec["customer"])
    site = find(cust["sites"], code=spec.get("site")) or {} if spec.get("site") else {}
    d = seed_date(spec, today)
    content = {"document_date": iso(d), "delivery_date": iso(d + timedelta(days=1)), "po_no": spec.get("po_no", ""),
               "remark": spec.get("remark", ""), "internal_remark": "", "customer_code": cust["code"],
               "site_id": site.get("id", ""), "site_code": site.get("code", ""), "site_name": site.get("name", ""),
               "site_address": site.get("address", ""),
               "branch_id": find(S["branches"], code=spec["branch"])["id"],
               "warehouse_id": find(S["warehouses"], code=spec["warehouse"])["id"],
               "items": [build_line(item_by(l[0]), l[1], l[2], l[3], cust["price_group"],
                                    l[4] if kind == "RO" else None) for l in spec["lines"]]}
    store_doc(kind, content, spec["company"], spec["user_id"])

def normalise_doc(kind, content, company, cust):
    """Full header + lines with every key the app reads; names come from general_profile."""
    doc = {k: str(content.get(k, "") if content.get(k) is not None else "") for k in HEADER_KEYS}
    for k, v in (("customer_id", cust["id"]), ("customer_code", cust["code"]), ("customer_name", cust["name"]),
                 ("customer_address", cust["address"]), ("customer_name_bill_to", cust["name_bill_to"]),
                 ("customer_address_bill_to", cust["address_bill_to"]), ("customer_contact", cust["telephone"])):
        doc[k] = doc[k] or v
    for d in ("document_date", "delivery_date"):
        parsed = parse_date(doc[d])
        doc[d] = iso(parsed) if parsed else (iso(date.today()) if d == "document_date" else "")
    br = find(S["branches"], id=str(content.get("branch_id", ""))) or \
        find(S["branches"], name=content.get("branch_name")) or S["branches"][0]
    wh = find(S["warehouses"], id=str(content.get("warehouse_id", ""))) or \
        find(S["warehouses"], name=content.get("warehouse_name")) or S["warehouses"][0]
    doc.update(branch_id=br["id"], branch_code=br["code"], branch_name=br["name"], warehouse_id=wh["id"],
               warehouse_code=wh["code"], warehouse_name=wh["name"], customer_group_code=cust["price_group"])
    lines = []
    for raw in content.get("items") or []:
        line = {k: str(raw.get(k, "") if raw.get(k) is not None else "") for k in (RO_LINE_KEYS if kind == "RO" else LINE_KEYS)}
        item = item_by(line["stock_code"], line["stock_id"])
        if item:  # fill catalogue fields the upload left out
            ref = build_line(item, line["uom"] or item["base_uom"], line["quantity"] or "0", line["batch"],
                             cust["price_group"], "" if kind == "RO" else None)
            for k, v in ref.items():
                if line.get(k, "") == "" and k not in ("batch", "reason", "expiry_date"):
                    line[k] = v
        for k in ("discount_percentage", "discount_amount", "discount_percentage_2", "total_discount",
                  "tax_amount", "before_tax_amount", "total_amount"):
            line[k] = money(dec(line[k]))
        if line["base_quantity"] == "":
            line["base_quantity"] = str(dec(line["quantity"]) * dec(line["uom_conversion"], "1"))
        lines.append(line)
    doc["items"] = lines
    doc["total_quantity"] = money(sum((dec(l["base_quantity"]) for l in lines), Decimal(0)))
    for out, src in (("total_amount", "total_amount"), ("total_discount", "total_discount"),
                     ("total_tax_amount", "tax_amount")):
        doc[out] = money(sum((dec(l[src]) for l in lines), Decimal(0)))
    return doc

def store_doc(kind, content, company, user_id, replace=None):
    cust = customer_by(company, code=content.get("customer_code"), cid=content.get("customer_id"))
    doc = normalise_doc(kind, content, company, cust)
    if replace:  # draft update keeps its id and number
        doc.update(id=replace["id"], document_no=replace["document_no"], _company=company, _user=user_id)
        S["docs"][kind][S["docs"][kind].index(replace)] = doc
        return doc
    S["counters"][kind] += 1
    doc.update(id=str(S["next_id"]), document_no="%s-%06d" % (PREFIX[kind], S["counters"][kind]),
               _company=company, _user=user_id)
    S["next_id"] += 1  # one id series for all kinds, so an SO id never matches a draft id
    S["docs"][kind].append(doc)
    return doc

def public(doc):
    return {k: v for k, v in doc.items() if not k.startswith("_")}

# ---------------------------------------------------------------- stock
def usable(b, on):
    return not b["expiry_date"] or parse_date(b["expiry_date"]) >= on

def fifo_order(item, on):
    return sorted((b for b in item["batches"] if usable(b, on) and b["quantity"] > 0),
                  key=lambda b: (b["expiry_date"] or "9999-12-31", b["batch"]))

def check_stock(lines, on):
    """Plans the base quantities of an SO against the batch balances.
    Returns (plan {(stock_code, batch_id): qty}, stock_batch_fifo [str], stock_balance [{...}])."""
    wanted = {}
    for l in lines:
        w = wanted.setdefault(l["stock_code"], {"item": item_by(l["stock_code"], l["stock_id"]), "batches": {}, "free": Decimal(0)})
        q = dec(l["base_quantity"])
        if l.get("batch"):
            w["batches"][l["batch"]] = w["batches"].get(l["batch"], Decimal(0)) + q
        else:
            w["free"] += q
    plan, fifo, short = {}, [], []
    for code, w in wanted.items():
        item = w["item"]
        if item is None:
            need = sum(w["batches"].values(), w["free"])
            short.append({"stock_code": code, "stock_needed": qty_str(need), "stock_available": "0"})
            continue
        left = {b["id"]: (b["quantity"] if usable(b, on) else Decimal(0)) for b in item["batches"]}
        for name, q in w["batches"].items():
            b = batch_rec(item, name)
            avail = left[b["id"]] if b else Decimal(0)
            if q > avail:
                short.append({"stock_code": "%s [%s]" % (code, name), "stock_needed": qty_str(q), "stock_available": qty_str(avail)})
            if b:
                take = min(q, avail)
                left[b["id"]] -= take
                plan[(code, b["id"])] = plan.get((code, b["id"]), Decimal(0)) + take
        free = w["free"]
        if free > 0:
            avail = sum((left[b["id"]] for b in fifo_order(item, on)), Decimal(0))
            if free > avail:
                short.append({"stock_code": code, "stock_needed": qty_str(free), "stock_available": qty_str(avail)})
            for b in fifo_order(item, on):
                take = min(free, left[b["id"]])
                if take > 0:
                    left[b["id"]] -= take
                    free -= take
                    plan[(code, b["id"])] = plan.get((code, b["id"]), Decimal(0)) + take
        order = fifo_order(item, on)
        for name in w["batches"]:
            b = batch_rec(item, name)
            if b and b["batch"] and any(e["batch"] != name and left[e["id"]] > 0 and
                                        (e["expiry_date"] or "9999", e["batch"]) < (b["expiry_date"] or "9999", b["batch"])
                                        for e in order):
                fifo.append("%s [%s]" % (code, name))
    return plan, fifo, short

def apply_plan(plan):
    for (code, bid), q in plan.items():
        b = next(b for b in item_by(code)["batches"] if b["id"] == bid)
        b["quantity"] -= q

# ---------------------------------------------------------------- endpoints
def ep_company(req, sess):
    return {"company": list(S["companies"])}

def ep_login(req, sess):
    u = find(S["users"], username=str(req.get("username", "")).strip())
    if not u or u["password"] != str(req.get("password", "")).lower() or u["company"] != req.get("company"):
        return {"login": {"status": "NO", "message": "Invalid username, password or company",
                          "user_id": "", "session_token": ""}}
    token = secrets.token_hex(16)
    S["sessions"][token] = {"user_id": u["id"], "company": u["company"]}
    return {"login": {"status": "YES", "message": "Welcome %s" % u["full_name"], "user_id": u["id"],
                      "session_token": token}}

def ep_profile(req, sess):
    u = sess["user"]
    keys = ["full_name", "email", "sales_person_code", "default_branch_code", "default_warehouse_code"]
    return {"profile": dict({k: u[k] for k in keys}, image=u.get("image", ""), permissions=u["permissions"])}

def ep_general_profile(req, sess):
    c = S["companies"][sess["company"]]
    return {"response": {"status": "YES", "message": "Profile found"},
            "general_profile": {"company_name": c["name"], "company_address": c["address"],
                                "registration_no": c["registration_no"], "warehouses": S["warehouses"],
                                "branches": S["branches"], "reasons": S["reasons"]}}

def ep_customers(req, sess):
    data = [customer_out(c) for c in S["customers"] if c["company"] == sess["company"]]
    return {"response": {"status": "YES", "message": "%d customer(s) found" % len(data)}, "data": data}

def ep_route(req, sess):
    d = parse_date(req.get("date", "")) or date.today()
    day = WEEKDAYS[d.weekday()]
    return {"customers": [customer_out(c) for c in S["customers"]
                          if c["company"] == sess["company"] and day in c.get("route_days", [])]}

def ep_check(mode):
    def handler(req, sess):
        cust = customer_by(sess["company"], cid=str(req.get("customer_id", "")))
        if not cust:
            return {"response": {"status": "NO", "message": "Unknown customer"}}
        now = datetime.now()
        visit = {"type": mode, "user_id": sess["user"]["id"], "customer_id": cust["id"], "time": now,
                 "latitude": str(req.get("latitude", "")), "longitude": str(req.get("longitude", "")),
                 "address": str(req.get("address", ""))}
        S["visits"].append(visit)
        where = " [%s, %s]" % (visit["latitude"], visit["longitude"]) + (" (%s)" % visit["address"] if visit["address"] else "")
        if mode == "IN":
            msg = "Check-in recorded: %s at %s%s" % (cust["name"], now.strftime("%H:%M"), where)
        else:
            last_in = next((v for v in reversed(S["visits"][:-1]) if v["user_id"] == visit["user_id"]
                            and v["customer_id"] == cust["id"] and v["type"] == "IN"), None)
            spent = ", %d min after check-in" % ((now - last_in["time"]).seconds // 60) if last_in else ", no check-in found"
            msg = "Check-out recorded: %s at %s%s%s" % (cust["name"], now.strftime("%H:%M"), where, spent)
        return {"response": {"status": "YES", "message": msg}}
    return handler

def ep_inventory(req, sess):
    return {"inventory": [item_out(it) for it in S["items"]]}

def ep_stock_balance(req, sess):
    it = item_by(req.get("stock_code"), str(req.get("stock_id", "")))
    bal = [] if not it else [{"id": b["id"], "batch": b["batch"], "quantity": qty_str(b["quantity"]),
                              "expiry_date": b["expiry_date"]} for b in it["batches"] if b["quantity"] > 0]
    return {"stock_balance": {"stock_code": it["code"] if it else "", "balance": bal}}

def ep_allocate(req, sess):
    it = item_by(req.get("stock_code"))
    if not it:
        return {"response": {"status": "NO", "message": "Unknown stock item", "items": []}}
    if req.get("warehouse_code") not in (None, "", "null") and not find(S["warehouses"], code=req["warehouse_code"]):
        return {"response": {"status": "NO", "message": "Unknown warehouse", "items": []}}
    cust = customer_by(sess["company"], code=req.get("customer_code"))
    group = cust["price_group"] if cust else ""
    on = parse_date(req.get("document_date", "")) or date.today()
    wanted = left = dec(req.get("quantity"))  # in the base uom, as DialogBalance shows balances
    if wanted <= 0:
        return {"response": {"status": "NO", "message": "Quantity must be greater than 0", "items": []}}
    items = []
    for b in fifo_order(it, on):
        if left <= 0:
            break
        take = min(left, b["quantity"])
        left -= take
        items.append(dict(item_out(it), batch=b["batch"], expiry_date=b["expiry_date"], uom=it["base_uom"],
                          quantity=qty_str(take), price=price_for(it, group)))
    got = wanted - left
    if left > 0:
        msg = "Only %s of %s %s available for %s, short by %s" % (qty_str(got), qty_str(wanted), it["base_uom"], it["code"], qty_str(left))
    else:
        msg = "Allocated %s %s of %s over %d batch(es)" % (qty_str(got), it["base_uom"], it["code"], len(items))
    return {"response": {"status": "YES" if items else "NO", "message": msg, "items": items,
                         "shortfall": qty_str(max(left, Decimal(0)))}}

def ep_listing(kind):
    def handler(req, sess):
        start = parse_date(req.get("start_date", "")) or date(2000, 1, 1)
        end = parse_date(req.get("end_date", "")) or date(9999, 12, 31)
        code = str(req.get("customer_code", "") or "")
        docs = [public(d) for d in S["docs"][kind] if d["_company"] == sess["company"]
                and start <= parse_date(d["document_date"]) <= end and (not code or d["customer_code"] == code)]
        docs.sort(key=lambda d: (d["document_date"], int(d["id"])), reverse=True)
        return {"response": {"status": "YES", "message": "%d document(s) found" % len(docs)}, "data": docs}
    return handler

def ep_detail(kind, *keys):
    def handler(req, sess):
        wanted = next((str(req[k]) for k in keys if req.get(k) not in (None, "")), "")
        doc = next((d for d in S["docs"][kind] if d["id"] == wanted and d["_company"] == sess["company"]), None)
        if not doc:
            return {"response": {"status": "NO", "message": "Document not found"}, "data": []}
        return {"response": {"status": "YES", "message": "Data found!"}, "data": [public(doc)]}
    return handler

def ep_delete_draft(req, sess):
    wanted = str(req.get("id", req.get("draft_id", "")))
    doc = next((d for d in S["docs"]["DRAFT"] if d["id"] == wanted and d["_company"] == sess["company"]), None)
    if not doc:
        return {"response": {"status": "NO", "message": "Draft not found"}}
    S["docs"]["DRAFT"].remove(doc)
    return {"response": {"status": "YES", "message": "Draft %s deleted" % doc["document_no"]}}

def upload_no(message, fifo=(), short=()):
    return {"upload": {"status": "NO", "message": message, "id": "", "document_no": "",
                       "stock_batch_fifo": list(fifo), "stock_balance": list(short)}}

def upload(kind, req, sess, draft_by=None):
    content = req.get("document_content")
    if not isinstance(content, dict):
        return upload_no("document_content is missing")
    cust = customer_by(sess["company"], code=content.get("customer_code"), cid=str(content.get("customer_id", "")))
    if not cust:
        return upload_no("Unknown customer")
    if not content.get("items"):
        return upload_no("No stock item")
    for key, lst in (("warehouse_id", S["warehouses"]), ("branch_id", S["branches"])):
        if content.get(key) and not find(lst, id=str(content[key])):
            return upload_no("Unknown %s" % key.split("_")[0])
    content = dict(content, customer_code=cust["code"])
    user_id = sess["user"]["id"]
    if kind == "DRAFT":
        old = next((d for d in S["docs"]["DRAFT"] if d["id"] == str(content.get("id", "0"))
                    and d["_company"] == sess["company"]), None)
        doc = store_doc("DRAFT", content, sess["company"], user_id, replace=old)
        return {"upload": {"status": "YES", "message": "Draft %s %s" % (doc["document_no"], "updated" if old else "saved"),
                           "id": doc["id"], "document_no": doc["document_no"]}}
    if kind == "SO":
        if cust["credit_blocked"] == "YES":
            return upload_no("Customer %s is credit blocked" % cust["code"])
        probe = normalise_doc("SO", content, sess["company"], cust)
        plan, fifo, short = check_stock(probe["items"], parse_date(probe["document_date"]))
        if fifo or short:
            return upload_no("Insufficient stock or batch order not followed", fifo, short)
        apply_plan(plan)
    doc = store_doc(kind, content, sess["company"], user_id)
    msg = "%s %s uploaded" % ("Sales order" if kind == "SO" else "Return order", doc["document_no"])
    if kind == "SO" and draft_by:
        draft = next((d for d in S["docs"]["DRAFT"] if d["_company"] == sess["company"]
                      and d[draft_by[0]] == str(content.get(draft_by[1], "")) and d[draft_by[0]]), None)
        if draft:
            S["docs"]["DRAFT"].remove(draft)
            msg += " (draft %s removed)" % draft["document_no"]
    return {"upload": {"status": "YES", "message": msg, "id": doc["id"], "document_no": doc["document_no"]}}

def ep_upload_so(req, sess):
    # type DRAFT stores/updates a draft; type SO made from a draft carries the draft's id in
    # document_content.id (ModalDraft / "Create SO" keep document.id), which removes that draft.
    kind = "DRAFT" if str(req.get("type", "SO")).upper() == "DRAFT" else "SO"
    return upload(kind, req, sess, draft_by=("id", "id"))

def ep_upload_mso(req, sess):
    # ActivityDocumentDraftOrder sends no id or type; it names the draft by document_no.
    return upload("SO", req, sess, draft_by=("document_no", "document_no"))

def ep_upload_ro(req, sess):
    return upload("RO", req, sess)

def ep_dashboard(req, sess):
    """Cards computed from the company's stored documents. Shapes, as FragmentDashboard and the chart
    views read them (views/CustomBarChart.addData, views/LineChart.setData, views/PieChart.setData,
    views/DashboardCard); every figure is a string, parsed there with getDouble:
      CARD: {"type":"CARD","title","subtitle","data":"<figure>","x_axis":null,"colors":["#RRGGBB",...]}
            (colours paint the figure as a gradient)
      BAR:  {"type":"BAR","title","subtitle","x_axis":["<name>",...],
             "data":[{"label":"<data set>","color":"#RRGGBB","data":["<value per x_axis name>",...]},...],
             "colors":[...]}  one bar per data set in each x_axis group; x_axis null = no-data state
      LINE: same shape as BAR, one line per data set (point j at x_axis[j])
      PIE:  {"type":"PIE","title","subtitle","x_axis":null,
             "data":[{"label":"<slice>","color":"#RRGGBB","data":"<value>"},...],"colors":[...]}
            (an empty data array makes the app draw its no-data state)
    """
    today = date.today()
    mine = lambda kind: [d for d in S["docs"][kind] if d["_company"] == sess["company"]]
    so, ro = mine("SO"), mine("RO")
    in_month = lambda d, y, m: d["document_date"][:7] == "%04d-%02d" % (y, m)
    total = lambda docs: sum((dec(d["total_amount"]) for d in docs), Decimal(0))
    so_m = [d for d in so if in_month(d, today.year, today.month)]
    ro_m = [d for d in ro if in_month(d, today.year, today.month)]
    months = [month_shift(today, -i) for i in range(5, -1, -1)]
    blue, red, green = "#1E88E5", "#E53935", "#43A047"
    bar_x = ["%s %d" % (calendar.month_abbr[m], y % 100) for y, m in months]
    bar = [{"label": "Sales", "color": blue, "data": [money(total([d for d in so if in_month(d, y, m)])) for y, m in months]},
           {"label": "Returns", "color": red, "data": [money(total([d for d in ro if in_month(d, y, m)])) for y, m in months]}]
    days = list(range(1, today.day + 1))
    line = [{"label": "Sales", "color": blue,
             "data": [money(total([d for d in so_m if int(d["document_date"][8:10]) == n])) for n in days]}]
    by_cat = {}
    for d in so_m:
        for l in d["items"]:
            by_cat[l["category_name"] or "Other"] = by_cat.get(l["category_name"] or "Other", Decimal(0)) + dec(l["total_amount"])
    palette = [blue, red, green, "#FB8C00", "#8E24AA", "#00ACC1"]
    pie = [{"label": k, "data": money(v), "color": palette[i % len(palette)]} for i, (k, v) in enumerate(sorted(by_cat.items()))]
    month_name = today.strftime("%B %Y")
    card = lambda title, sub, data, colors: {"type": "CARD", "title": title, "subtitle": sub, "data": data,
                                             "x_axis": None, "colors": colors}
    return {"response": [
        card("Sales This Month", "%d sales order(s), %s" % (len(so_m), month_name), money(total(so_m)), [blue, "#64B5F6"]),
        card("Returns This Month", "%d return order(s), %s" % (len(ro_m), month_name), money(total(ro_m)), [red, "#EF9A9A"]),
        card("Open Drafts", "drafts waiting to be uploaded", str(len(mine("DRAFT"))), [green, "#A5D6A7"]),
        {"type": "BAR", "title": "Sales vs Returns (last 6 months)", "subtitle": "amount incl. tax", "x_axis": bar_x,
         "data": bar, "colors": [blue, red]},
        {"type": "LINE", "title": "Daily Sales, %s" % month_name, "subtitle": "amount incl. tax",
         "x_axis": [str(n) for n in days], "data": line, "colors": [blue]},
        {"type": "PIE", "title": "Sales by Category, %s" % month_name, "subtitle": "amount incl. tax", "x_axis": None,
         "data": pie, "colors": [p["color"] for p in pie]}]}

ROUTES = {
    "company.php": (ep_company, False), "login.php": (ep_login, False), "profile.php": (ep_profile, True),
    "sales/general_profile.php": (ep_general_profile, True), "sales/customers.php": (ep_customers, True),
    "sales/sales_route.php": (ep_route, True), "sales/sales_check_in.php": (ep_check("IN"), True),
    "sales/sales_check_out.php": (ep_check("OUT"), True), "sales/dashboard.php": (ep_dashboard, True),
    "sales/inventory.php": (ep_inventory, True), "sales/inventory_stock_balance.php": (ep_stock_balance, True),
    "sales/so_allocate_item.php": (ep_allocate, True), "sales/so_listing.php": (ep_listing("SO"), True),
    "sales/ro_listing.php": (ep_listing("RO"), True), "sales/draft_listing.php": (ep_listing("DRAFT"), True),
    "sales/so_detail.php": (ep_detail("SO", "so_id", "id"), True),
    "sales/ro_detail.php": (ep_detail("RO", "ro_id", "id"), True),
    "sales/draft_detail.php": (ep_detail("DRAFT", "so_id", "draft_id", "id"), True),
    "sales/delete_draft.php": (ep_delete_draft, True), "sales/remove_draft.php": (ep_delete_draft, True),
    "sales/upload_so.php": (ep_upload_so, True), "sales/upload_mso.php": (ep_upload_mso, True),
    "sales/upload_ro.php": (ep_upload_ro, True),
}

def session_for(user_id, token, company):
    s = S["sessions"].get(str(token or ""))
    if not s or s["user_id"] != str(user_id or ""):
        return None
    if company is not None and s["company"] != company:
        return None
    return dict(s, user=find(S["users"], id=s["user_id"]))

def comments_page(q):
    get = lambda k: q.get(k, [""])[0]
    if not session_for(get("user_id"), get("session_token"), get("company_name") or None):
        return 403, "<html><body><h3>Session expired, please sign in again</h3></body></html>"
    no, typ = get("document_no"), get("document_type")
    # the SO/RO screens send SALES_ORDER / RETURN_ORDER, the draft screen MOBILE_DRAFT_ORDER: match either form
    bare = lambda t: t[len("MOBILE_"):] if t.startswith("MOBILE_") else t
    rows = [c for c in S["comments"] if c["document_no"] == no and (not typ or bare(c["document_type"]) == bare(typ))]
    items = "".join("<li><b>%s</b> <small>%s</small><br>%s</li>" % (html.escape(c["author"]), c["date"], html.escape(c["text"]))
                    for c in rows) or "<li><i>No comments yet.</i></li>"
    return 200, ("<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width'>"
                 "<title>Comments %s</title></head><body style='font-family:sans-serif'><h3>Comments for %s</h3>"
                 "<p>%s</p><ul>%s</ul></body></html>" % (html.escape(no), html.escape(no), html.escape(typ), items))

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):  # quiet
        pass

    def parse_request(self):
        # the app builds the comments URL without encoding it, so a company name with a space
        # arrives raw in the request line; re-encode it instead of refusing the request
        words = self.raw_requestline.decode("iso-8859-1").rstrip("\r\n").split(" ")
        if len(words) > 3 and words[-1].startswith("HTTP/"):
            line = " ".join([words[0], "%20".join(words[1:-1]), words[-1]]) + "\r\n"
            self.raw_requestline = line.encode("iso-8859-1")
        return super().parse_request()

    def send(self, code, body, ctype="application/json; charset=utf-8"):
        data = body.encode("utf-8") if isinstance(body, str) else json.dumps(body).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        u = urlsplit(self.path)
        if u.path.rstrip("/") in ("/api/comments", "/api/comments/index.php"):
            with LOCK:
                code, page = comments_page(parse_qs(u.query))
            return self.send(code, page, "text/html; charset=utf-8")
        self.send(404, {"message": "Not found"})

    def body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            data = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline().strip():  # trailers up to the blank line
                        pass
                    return data
                data += self.rfile.read(size)
                self.rfile.readline()  # CRLF after the chunk
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def do_POST(self):
        path = urlsplit(self.path).path
        body = self.body()
        route = ROUTES.get(path[len("/api/"):]) if path.startswith("/api/") else None
        if not route:
            return self.send(404, {"message": "Unknown endpoint %s" % path})
        try:
            req = json.loads(body.decode("utf-8") or "{}")
            assert isinstance(req, dict)
        except (ValueError, AssertionError):
            return self.send(400, {"message": "Body must be a JSON object"})
        fn, needs_session = route
        code, reply = 200, EXPIRED
        with LOCK:
            sess = session_for(req.get("user_id"), req.get("session_token"), req.get("company")) if needs_session else None
            if sess or not needs_session:
                try:
                    reply = fn(req, sess)
                except Exception as e:  # a bug here should not look like an expired session
                    code, reply = 500, {"message": "Stand-in error: %s" % e}
        self.send(code, reply)

def main():
    ap = argparse.ArgumentParser(description="Stand-in for the sales app's API server")
    ap.add_argument("--port", type=int, default=18765)
    ap.add_argument("--seed", default=os.path.join(HERE, "seed.json"))
    args = ap.parse_args()
    load(args.seed)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("stand-in API listening on 127.0.0.1:%d" % args.port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()

if __name__ == "__main__":
    sys.exit(main())
